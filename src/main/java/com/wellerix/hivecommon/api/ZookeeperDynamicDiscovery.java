package com.wellerix.hivecommon.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * Discovers server hosts registered in ZooKeeper.
 */
public class ZookeeperDynamicDiscovery 
{
    /**
     * The whole child name must match, and group 1 takes the text after serverUri= up to the last
     * ";version" that has at least one more character after it. For example,
     * "serverUri=host1:10000;version=1" gives "host1:10000".
     */
    private static final String PARSE_REGEX = ".*serverUri=(.+);version.+";
    /**
     * Milliseconds; used when the caller passes a timeout of zero or less.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 3000;
    private static final String HOST_PORT_SEPERATOR = ":";

    /**
     * Replaced on every connect call; the watcher counts down whichever latch this field holds
     * when the event arrives.
     */
    private CountDownLatch m_connectedSignal = new CountDownLatch(1);

    /**
     * Retrieve server hosts and ports based on zookeeper hosts, port and znode path.
     * @param zookeeperHost ZooKeeper hosts.
     * @param zookeeperHostPort ZooKeeper port.
     * @param znodePath path of znode.
     * @param zNodeConnectionTimeout ZooKeeper session timeout. If not positive, then use default of 3000 ms = 3 sec
     * @return list of server host:port entries.
     * @throws KeeperException
     * @throws IOException
     * @throws InterruptedException
     * @throws NumberFormatException
     */
    public ArrayList<String> retrieveInfoFromZooKeeper(String zookeeperHost, int zookeeperHostPort,
            final String znodePath, int zNodeConnectionTimeout)
            throws KeeperException, IOException, InterruptedException, NumberFormatException {

        final ArrayList<String> serverUris = new ArrayList<String>();
        
        // get the server hosts
        List<String> serverHosts = connect(zookeeperHost, zookeeperHostPort, zNodeConnectionTimeout, znodePath);

        // A znode that does not exist registers no server.
        if (null == serverHosts)
        {
            return serverUris;
        }

        Pattern regex = Pattern.compile(PARSE_REGEX);

        for (String serverHostRaw : serverHosts)
        {
            Matcher ipMatcher = regex.matcher(serverHostRaw);

            // Children that are not in the serverUri=...;version... form are skipped without
            // error.
            if (ipMatcher.matches())
            {
                String hostPort = ipMatcher.group(1);
                
                // Entries without a colon are dropped. The port is neither parsed nor
                // range-checked here.
                if (hostPort.contains(HOST_PORT_SEPERATOR))
                {
                    serverUris.add(hostPort);
                }
            }
        }

        // May be empty when no child matches; the order follows getChildren.
        return serverUris;
    }

    /**
     * Connects to ZooKeeper and returns the children of the given znode, or
     * null if the znode does not exist.
     * 
     * @param zookeeperHost
     * @param zookeeperHostPort
     * @param zNodeConnectionTimeout
     * @param znodePath
     * @return the children of the znode, or null.
     * @throws KeeperException
     * @throws IOException
     * @throws InterruptedException
     */
    private List<String> connect(String zookeeperHost, int zookeeperHostPort, int zNodeConnectionTimeout, final String znodePath)
            throws KeeperException, IOException, InterruptedException
    {

        // A fresh latch on each call, so a countdown from an earlier connection does not carry
        // over.
        m_connectedSignal = new CountDownLatch(1);

        // A timeout of zero or less falls back to 3000 ms.
        if (0 >= zNodeConnectionTimeout) 
        {
            zNodeConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
        }

        // A single host:port connect string; for example, "zk1" and 2181 give "zk1:2181".
        String connectString = (zookeeperHost + HOST_PORT_SEPERATOR + zookeeperHostPort);
        // The watcher reacts only to SyncConnected; other states leave the latch untouched.
        ZooKeeper zk = new ZooKeeper(connectString, zNodeConnectionTimeout,
                new Watcher()
                {
                    public void process(WatchedEvent we)
                    {
                        if (we.getState() == Watcher.Event.KeeperState.SyncConnected)
                        {
                            m_connectedSignal.countDown();
                        }
                    }
                });

        // Neither exists nor getChildren sets a watch, so later changes to the znode are not
        // reported.
        try
        {
            Stat stat = zk.exists(znodePath, false);

            if (null != stat)
            {
                return zk.getChildren(znodePath, false);
            }
        }
        finally
        {
            // The session is closed before returning, also when exists or getChildren throws; the
            // child names are plain Strings and are not tied to the session.
            zk.close();
        }

        // null, rather than an empty list, signals that the znode does not exist.
        return null;
    }


}
