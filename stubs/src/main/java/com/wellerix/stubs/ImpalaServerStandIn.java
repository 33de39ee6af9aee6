/*
 * A local HiveServer2 Thrift service that runs SQL in an in-memory H2 database instead of Impala's
 * engine, so SQL syntax, type names and error texts are H2's. Every result is read into memory
 * before the first fetch. It reports the version it is given and picks row or column form from
 * that version alone. Sessions and operations live in maps keyed by the Base64 form of their
 * handle GUIDs; with runAsync the SQL runs on an executor, and FetchResults waits for it to end.
 */
package com.wellerix.stubs;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

import org.apache.hive.service.cli.thrift.*;
import org.apache.thrift.TException;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TSSLTransportFactory.TSSLTransportParameters;
import org.apache.thrift.transport.TSaslServerTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportFactory;

/**
 * STAND-IN for the Impala server, which cannot be had here. A plain server on this machine that
 * speaks the HiveServer2 Thrift service (TCLIService), over a plain binary socket or SASL PLAIN
 * (or GSSAPI with a keytab), optionally under TLS, and hands the SQL to an in-memory H2 database. It reports the version it is started with and
 * the row form of that version's protocol (by rows for 1.x, by columns from 2.x on).
 *
 * Usage: ImpalaServerStandIn PORT VERSION [binary|sasl] [USER PASSWORD]
 */
public class ImpalaServerStandIn implements TCLIService.Iface {

  /**
   * An open session: its H2 connection, its SET values and its protocol.
   */
  private static class Session {
    Connection m_connection;
    final Map<String, String> m_settings = new ConcurrentHashMap<String, String>();
  }

  /**
   * An operation: its state, its columns and its rows, of which m_next is the next to fetch.
   */
  private static class Operation {
    Session m_session;
    Statement m_statement;
    volatile TOperationState m_state = TOperationState.RUNNING_STATE;
    volatile String m_error;
    final CountDownLatch m_done = new CountDownLatch(1);
    final List<String> m_names = new ArrayList<String>();
    final List<TPrimitiveTypeEntry> m_types = new ArrayList<TPrimitiveTypeEntry>();
    final List<Object[]> m_rows = new ArrayList<Object[]>();
    int m_next;
  }

  private static final AtomicInteger s_databases = new AtomicInteger();

  private static final SecureRandom s_random = new SecureRandom();

  private static final Pattern SET = Pattern.compile("(?is)SET\\s+([^=\\s]+)\\s*=\\s*(.*)");

  private static final Pattern USE = Pattern.compile("(?is)USE\\s+`?([^`]+)`?\\s*");

  private final String m_version;

  private final boolean m_sasl;

  private final String m_user;

  private final String m_password;

  private final String m_url = "jdbc:h2:mem:standin" + s_databases.incrementAndGet()
      + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";

  private final Map<String, Session> m_sessions = new ConcurrentHashMap<String, Session>();

  private final Map<String, Operation> m_operations = new ConcurrentHashMap<String, Operation>();

  /**
   * Delegation tokens, in their URL-safe form, to their owners.
   */
  private final Map<String, String> m_tokens = new ConcurrentHashMap<String, String>();

  private final ExecutorService m_executor = Executors.newCachedThreadPool();

  private String m_keyStore;

  private String m_keyStorePassword;

  private String m_principal;

  private String m_keytab;

  private Connection m_database;

  private TServerSocket m_serverSocket;

  private TServer m_server;

  /**
   * @param in_version The version the server reports, such as "2.5.0".
   * @param in_sasl Whether clients connect through SASL PLAIN rather than a plain socket.
   * @param in_user The user a session must open as, or null to take any user.
   * @param in_password The user's password.
   */
  public ImpalaServerStandIn(String in_version, boolean in_sasl, String in_user,
      String in_password) {
    m_version = in_version;
    m_sasl = in_sasl;
    m_user = in_user;
    m_password = in_password;
  }

  /**
   * Serves TLS with the key of the keystore (JKS).
   */
  public void useTls(String in_keyStore, String in_password) {
    m_keyStore = in_keyStore;
    m_keyStorePassword = in_password;
  }

  /**
   * Takes SASL GSSAPI, as the service principal whose key is in the keytab, instead of PLAIN.
   */
  public void useKerberos(String in_principal, String in_keytab) {
    m_principal = in_principal;
    m_keytab = in_keytab;
  }

  public static void main(String[] args) throws Exception {
    ImpalaServerStandIn server = new ImpalaServerStandIn(args[1],
        2 < args.length && "sasl".equalsIgnoreCase(args[2]),
        3 < args.length ? args[3] : null, 4 < args.length ? args[4] : null);
    System.out.println("Listening on 127.0.0.1:" + server.start(Integer.parseInt(args[0])));
    Thread.currentThread().join();
  }

  /**
   * Starts serving on 127.0.0.1 and the port (0 for any free one), and returns the port.
   */
  public int start(int in_port) throws Exception {
    m_database = DriverManager.getConnection(m_url);
    m_database.createStatement().execute("CREATE SCHEMA IF NOT EXISTS \"default\"");
    if (null == m_keyStore) {
      m_serverSocket = new TServerSocket(new InetSocketAddress("127.0.0.1", in_port));
    } else {
      TSSLTransportParameters parameters = new TSSLTransportParameters();
      parameters.setKeyStore(m_keyStore, m_keyStorePassword);
      m_serverSocket = TSSLTransportFactory.getServerSocket(in_port, 0,
          InetAddress.getByName("127.0.0.1"), parameters);
    }
    TThreadPoolServer.Args args = new TThreadPoolServer.Args(m_serverSocket)
        .processor(new TCLIService.Processor<ImpalaServerStandIn>(this));
    if (m_sasl) {
      if (null == Security.getProvider("StandInSasl")) {
        Security.addProvider(new Provider("StandInSasl", "1.0", "SASL PLAIN server") {
          private static final long serialVersionUID = 1L;
          {
            put("SaslServerFactory.PLAIN", PlainServerFactory.class.getName());
          }
        });
      }
      Map<String, String> users = new HashMap<String, String>();
      if (null != m_user) {
        users.put(m_user, m_password);
      }
      TSaslServerTransport.Factory factory = new TSaslServerTransport.Factory();
      factory.addServerDefinition("PLAIN", "PLAIN", "localhost", users, null);
      args.transportFactory(factory);
    }
    if (null != m_principal) {
      args.transportFactory(createKerberosFactory());
    }
    m_server = new TThreadPoolServer(args);
    Thread serving = new Thread(m_server::serve, "stand-in server");
    serving.setDaemon(true);
    serving.start();
    return m_serverSocket.getServerSocket().getLocalPort();
  }

  /**
   * SASL GSSAPI transports, accepted as the service principal logged in from its keytab.
   */
  private TTransportFactory createKerberosFactory() throws LoginException {
    final Subject subject = new Subject();
    new LoginContext("", subject, null, new Configuration() {
      @Override
      public AppConfigurationEntry[] getAppConfigurationEntry(String in_name) {
        Map<String, String> options = new HashMap<String, String>();
        options.put("useKeyTab", "true");
        options.put("keyTab", m_keytab);
        options.put("principal", m_principal);
        options.put("storeKey", "true");
        options.put("doNotPrompt", "true");
        options.put("isInitiator", "false");
        return new AppConfigurationEntry[] { new AppConfigurationEntry(
            "com.sun.security.auth.module.Krb5LoginModule",
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
      }
    }).login();
    String[] names = m_principal.split("[/@]");
    Map<String, String> properties = new HashMap<String, String>();
    properties.put(Sasl.QOP, "auth");
    final TSaslServerTransport.Factory factory = new TSaslServerTransport.Factory();
    factory.addServerDefinition("GSSAPI", names[0], names[1], properties, callbacks -> {
      for (Callback callback : callbacks) {
        if (callback instanceof AuthorizeCallback) {
          AuthorizeCallback authorize = (AuthorizeCallback) callback;
          authorize.setAuthorized(
              authorize.getAuthenticationID().equals(authorize.getAuthorizationID()));
        }
      }
    });
    return new TTransportFactory() {
      @Override
      public TTransport getTransport(TTransport in_transport) {
        return Subject.doAs(subject,
            (PrivilegedAction<TTransport>) () -> factory.getTransport(in_transport));
      }
    };
  }

  public void stop() throws SQLException {
    m_server.stop();
    m_executor.shutdownNow();
    m_database.close();
  }

  /**
   * SASL PLAIN servers that check the user and password against the users they are given.
   */
  public static class PlainServerFactory implements SaslServerFactory {

    @Override
    public SaslServer createSaslServer(String in_mechanism, String in_protocol,
        String in_serverName, Map<String, ?> in_users, CallbackHandler in_handler) {
      return new SaslServer() {
        private String m_authorizedUser;

        @Override
        public byte[] evaluateResponse(byte[] in_response) throws SaslException {
          String[] parts = new String(in_response, java.nio.charset.StandardCharsets.UTF_8)
              .split("\0", -1);
          if (3 != parts.length || (!in_users.isEmpty()
              && !Objects.equals(in_users.get(parts[1]), parts[2]))) {
            throw new SaslException("Authentication failed for user " + parts[1]);
          }
          m_authorizedUser = parts[1];
          return null;
        }

        @Override
        public String getMechanismName() {
          return "PLAIN";
        }

        @Override
        public boolean isComplete() {
          return null != m_authorizedUser;
        }

        @Override
        public String getAuthorizationID() {
          return m_authorizedUser;
        }

        @Override
        public byte[] unwrap(byte[] in_bytes, int in_offset, int in_length) {
          throw new IllegalStateException("PLAIN has no security layer");
        }

        @Override
        public byte[] wrap(byte[] in_bytes, int in_offset, int in_length) {
          throw new IllegalStateException("PLAIN has no security layer");
        }

        @Override
        public Object getNegotiatedProperty(String in_name) {
          return null;
        }

        @Override
        public void dispose() {
        }
      };
    }

    @Override
    public String[] getMechanismNames(Map<String, ?> in_properties) {
      return new String[] { "PLAIN" };
    }
  }

  private static TStatus success() {
    return new TStatus(TStatusCode.SUCCESS_STATUS);
  }

  private static TStatus error(String in_message) {
    TStatus status = new TStatus(TStatusCode.ERROR_STATUS);
    status.setErrorMessage(in_message);
    return status;
  }

  private static THandleIdentifier newIdentifier() {
    byte[] guid = new byte[16];
    s_random.nextBytes(guid);
    return new THandleIdentifier(ByteBuffer.wrap(guid), ByteBuffer.wrap(new byte[16]));
  }

  private static String key(THandleIdentifier in_identifier) {
    return Base64.getEncoder().encodeToString(in_identifier.getGuid());
  }

  private boolean isColumnBased() {
    return !m_version.startsWith("1.");
  }

  @Override
  public TOpenSessionResp OpenSession(TOpenSessionReq req) {
    // The protocol follows from the server version alone, and the client's requested protocol is
    // ignored, unlike Impala, which answers with the lower of the client's and its own.
    TOpenSessionResp response = new TOpenSessionResp(success(), isColumnBased()
        ? TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6
        : TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V1);
    if (null != m_user
        && (!m_user.equals(req.getUsername()) || !Objects.equals(m_password, req.getPassword()))) {
      response.setStatus(error("Invalid user or password for " + req.getUsername()));
      return response;
    }
    Session session = new Session();
    String schema = "default";
    if (null != req.getConfiguration()) {
      session.m_settings.putAll(req.getConfiguration());
      schema = Objects.toString(session.m_settings.remove("use:database"), schema);
    }
    try {
      session.m_connection = DriverManager.getConnection(m_url);
      session.m_connection.createStatement()
          .execute("SET SCHEMA \"" + schema.replace("\"", "\"\"") + "\"");
    } catch (SQLException e) {
      response.setStatus(error(e.getMessage()));
      return response;
    }
    THandleIdentifier identifier = newIdentifier();
    m_sessions.put(key(identifier), session);
    response.setSessionHandle(new TSessionHandle(identifier));
    return response;
  }

  @Override
  public TCloseSessionResp CloseSession(TCloseSessionReq req) {
    Session session = m_sessions.remove(key(req.getSessionHandle().getSessionId()));
    if (null == session) {
      return new TCloseSessionResp(error("Unknown session"));
    }
    try {
      session.m_connection.close();
    } catch (SQLException e) {
      return new TCloseSessionResp(error(e.getMessage()));
    }
    return new TCloseSessionResp(success());
  }

  @Override
  public TGetInfoResp GetInfo(TGetInfoReq req) {
    switch (req.getInfoType()) {
      case CLI_DBMS_NAME:
      case CLI_SERVER_NAME:
        return new TGetInfoResp(success(), TGetInfoValue.stringValue("Impala"));
      case CLI_DBMS_VER:
        return new TGetInfoResp(success(), TGetInfoValue.stringValue(m_version));
      default:
        return new TGetInfoResp(error("Unsupported info type " + req.getInfoType()),
            TGetInfoValue.stringValue(""));
    }
  }

  @Override
  public TExecuteStatementResp ExecuteStatement(TExecuteStatementReq req) {
    final Session session = m_sessions.get(key(req.getSessionHandle().getSessionId()));
    if (null == session) {
      return new TExecuteStatementResp(error("Unknown session"));
    }
    final Operation operation = new Operation();
    operation.m_session = session;
    final String sql = req.getStatement().trim();
    if (req.isRunAsync()) {
      m_executor.submit(() -> run(operation, sql));
    } else {
      run(operation, sql);
      if (TOperationState.ERROR_STATE == operation.m_state) {
        return new TExecuteStatementResp(error(operation.m_error));
      }
    }
    return register(operation, TOperationType.EXECUTE_STATEMENT);
  }

  private TExecuteStatementResp register(Operation in_operation, TOperationType in_type) {
    THandleIdentifier identifier = newIdentifier();
    m_operations.put(key(identifier), in_operation);
    TExecuteStatementResp response = new TExecuteStatementResp(success());
    response.setOperationHandle(new TOperationHandle(identifier, in_type, true));
    return response;
  }

  /**
   * Runs the SQL: SET k=v is kept in the session, SET alone lists the session's values, USE
   * changes its schema, and other SQL goes to H2.
   */
  private void run(Operation in_operation, String in_sql) {
    Session session = in_operation.m_session;
    try {
      Matcher set = SET.matcher(in_sql);
      Matcher use = USE.matcher(in_sql);
      if (set.matches()) {
        session.m_settings.put(set.group(1), set.group(2).trim());
      } else if ("SET".equalsIgnoreCase(in_sql)) {
        addColumn(in_operation, "option", Types.VARCHAR, 0, 0);
        addColumn(in_operation, "value", Types.VARCHAR, 0, 0);
        for (Map.Entry<String, String> setting : session.m_settings.entrySet()) {
          in_operation.m_rows.add(new Object[] { setting.getKey(), setting.getValue() });
        }
      } else if (use.matches()) {
        session.m_connection.createStatement()
            .execute("SET SCHEMA \"" + use.group(1).replace("\"", "\"\"") + "\"");
      } else {
        in_operation.m_statement = session.m_connection.createStatement();
        if (in_operation.m_statement.execute(in_sql)) {
          load(in_operation, in_operation.m_statement.getResultSet());
        }
      }
      finish(in_operation, TOperationState.FINISHED_STATE, null);
    } catch (SQLException e) {
      finish(in_operation, TOperationState.ERROR_STATE, e.getMessage());
    }
  }

  private static void finish(Operation in_operation, TOperationState in_state, String in_error) {
    synchronized (in_operation) {
      if (TOperationState.RUNNING_STATE == in_operation.m_state) {
        in_operation.m_error = in_error;
        in_operation.m_state = in_state;
      }
    }
    in_operation.m_done.countDown();
  }

  private static void addColumn(Operation in_operation, String in_name, int in_sqlType,
      int in_precision, int in_scale) {
    TPrimitiveTypeEntry entry;
    Map<String, TTypeQualifierValue> qualifiers = new HashMap<String, TTypeQualifierValue>();
    switch (in_sqlType) {
      case Types.BOOLEAN: entry = new TPrimitiveTypeEntry(TTypeId.BOOLEAN_TYPE); break;
      case Types.TINYINT: entry = new TPrimitiveTypeEntry(TTypeId.TINYINT_TYPE); break;
      case Types.SMALLINT: entry = new TPrimitiveTypeEntry(TTypeId.SMALLINT_TYPE); break;
      case Types.INTEGER: entry = new TPrimitiveTypeEntry(TTypeId.INT_TYPE); break;
      case Types.BIGINT: entry = new TPrimitiveTypeEntry(TTypeId.BIGINT_TYPE); break;
      case Types.REAL: entry = new TPrimitiveTypeEntry(TTypeId.FLOAT_TYPE); break;
      case Types.FLOAT:
      case Types.DOUBLE: entry = new TPrimitiveTypeEntry(TTypeId.DOUBLE_TYPE); break;
      case Types.TIMESTAMP: entry = new TPrimitiveTypeEntry(TTypeId.TIMESTAMP_TYPE); break;
      case Types.DATE: entry = new TPrimitiveTypeEntry(TTypeId.DATE_TYPE); break;
      case Types.NULL: entry = new TPrimitiveTypeEntry(TTypeId.NULL_TYPE); break;
      case Types.NUMERIC:
      case Types.DECIMAL:
        entry = new TPrimitiveTypeEntry(TTypeId.DECIMAL_TYPE);
        qualifiers.put(TCLIServiceConstants.PRECISION, TTypeQualifierValue.i32Value(in_precision));
        qualifiers.put(TCLIServiceConstants.SCALE, TTypeQualifierValue.i32Value(in_scale));
        break;
      case Types.CHAR:
        entry = new TPrimitiveTypeEntry(TTypeId.CHAR_TYPE);
        qualifiers.put(TCLIServiceConstants.CHARACTER_MAXIMUM_LENGTH,
            TTypeQualifierValue.i32Value(in_precision));
        break;
      default:
        entry = new TPrimitiveTypeEntry(TTypeId.STRING_TYPE);
    }
    if (!qualifiers.isEmpty()) {
      entry.setTypeQualifiers(new TTypeQualifiers(qualifiers));
    }
    in_operation.m_names.add(in_name);
    in_operation.m_types.add(entry);
  }

  /**
   * Reads the columns and all the rows of the result set; values that are not booleans or
   * numbers of the integer and double types travel as strings.
   */
  private static void load(Operation in_operation, ResultSet in_resultSet) throws SQLException {
    ResultSetMetaData metadata = in_resultSet.getMetaData();
    for (int i = 1; i <= metadata.getColumnCount(); ++i) {
      addColumn(in_operation, metadata.getColumnLabel(i), metadata.getColumnType(i),
          metadata.getPrecision(i), metadata.getScale(i));
    }
    while (in_resultSet.next()) {
      Object[] row = new Object[metadata.getColumnCount()];
      for (int i = 0; i < row.length; ++i) {
        Object value = in_resultSet.getObject(i + 1);
        switch (in_operation.m_types.get(i).getType()) {
          case BOOLEAN_TYPE: row[i] = value; break;
          case TINYINT_TYPE: row[i] = (null == value) ? null : ((Number) value).byteValue(); break;
          case SMALLINT_TYPE: row[i] = (null == value) ? null : ((Number) value).shortValue(); break;
          case INT_TYPE: row[i] = (null == value) ? null : ((Number) value).intValue(); break;
          case BIGINT_TYPE: row[i] = (null == value) ? null : ((Number) value).longValue(); break;
          case FLOAT_TYPE:
          case DOUBLE_TYPE: row[i] = (null == value) ? null : ((Number) value).doubleValue(); break;
          default: row[i] = (null == value) ? null : value.toString();
        }
      }
      in_operation.m_rows.add(row);
    }
    in_resultSet.close();
  }

  private TGetOperationStatusResp status(Operation in_operation) {
    TGetOperationStatusResp response = new TGetOperationStatusResp(success());
    response.setOperationState(in_operation.m_state);
    response.setErrorMessage(in_operation.m_error);
    return response;
  }

  @Override
  public TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq req) {
    Operation operation = m_operations.get(key(req.getOperationHandle().getOperationId()));
    return (null == operation)
        ? new TGetOperationStatusResp(error("Unknown operation")) : status(operation);
  }

  @Override
  public TCancelOperationResp CancelOperation(TCancelOperationReq req) {
    Operation operation = m_operations.get(key(req.getOperationHandle().getOperationId()));
    if (null == operation) {
      return new TCancelOperationResp(error("Unknown operation"));
    }
    synchronized (operation) {
      if (TOperationState.ERROR_STATE != operation.m_state) {
        operation.m_state = TOperationState.CANCELED_STATE;
        operation.m_error = "The operation was canceled";
      }
    }
    operation.m_done.countDown();
    try {
      if (null != operation.m_statement) {
        operation.m_statement.cancel();
      }
    } catch (SQLException e) {
      return new TCancelOperationResp(error(e.getMessage()));
    }
    return new TCancelOperationResp(success());
  }

  @Override
  public TCloseOperationResp CloseOperation(TCloseOperationReq req) {
    Operation operation = m_operations.remove(key(req.getOperationHandle().getOperationId()));
    return new TCloseOperationResp((null == operation) ? error("Unknown operation") : success());
  }

  @Override
  public TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq req) {
    Operation operation = m_operations.get(key(req.getOperationHandle().getOperationId()));
    if (null == operation) {
      return new TGetResultSetMetadataResp(error("Unknown operation"));
    }
    TTableSchema schema = new TTableSchema(new ArrayList<TColumnDesc>());
    for (int i = 0; i < operation.m_names.size(); ++i) {
      TTypeDesc type = new TTypeDesc(
          Collections.singletonList(TTypeEntry.primitiveEntry(operation.m_types.get(i))));
      schema.addToColumns(new TColumnDesc(operation.m_names.get(i), type, i + 1));
    }
    TGetResultSetMetadataResp response = new TGetResultSetMetadataResp(success());
    response.setSchema(schema);
    return response;
  }

  /**
   * The next rows of the operation once it has finished, by columns from protocol V6 on and by
   * rows before.
   */
  @Override
  public TFetchResultsResp FetchResults(TFetchResultsReq req) throws TException {
    Operation operation = m_operations.get(key(req.getOperationHandle().getOperationId()));
    if (null == operation) {
      return new TFetchResultsResp(error("Unknown operation"));
    }
    try {
      operation.m_done.await();
    } catch (InterruptedException e) {
      throw new TException(e);
    }
    if (TOperationState.FINISHED_STATE != operation.m_state) {
      return new TFetchResultsResp(error(operation.m_error));
    }
    int end = (int) Math.min(operation.m_rows.size(), operation.m_next + req.getMaxRows());
    List<Object[]> rows = operation.m_rows.subList(operation.m_next, end);
    TRowSet rowSet = new TRowSet(operation.m_next, new ArrayList<TRow>());
    operation.m_next = end;
    for (int i = 0; i < operation.m_types.size(); ++i) {
      List<Object> values = new ArrayList<Object>();
      for (Object[] row : rows) {
        values.add(row[i]);
      }
      if (isColumnBased()) {
        rowSet.addToColumns(toColumn(operation.m_types.get(i).getType(), values));
      }
    }
    if (!isColumnBased()) {
      for (Object[] row : rows) {
        TRow thriftRow = new TRow(new ArrayList<TColumnValue>());
        for (int i = 0; i < row.length; ++i) {
          thriftRow.addToColVals(toValue(operation.m_types.get(i).getType(), row[i]));
        }
        rowSet.addToRows(thriftRow);
      }
    }
    TFetchResultsResp response = new TFetchResultsResp(success());
    response.setHasMoreRows(end < operation.m_rows.size());
    response.setResults(rowSet);
    return response;
  }

  /**
   * A column of values, nulls replaced by a placeholder and marked in the bitmap of nulls.
   */
  @SuppressWarnings("unchecked")
  private static TColumn toColumn(TTypeId in_type, List<Object> in_values) {
    byte[] nulls = new byte[(in_values.size() + 7) / 8];
    Object placeholder;
    switch (in_type) {
      case BOOLEAN_TYPE: placeholder = false; break;
      case TINYINT_TYPE: placeholder = (byte) 0; break;
      case SMALLINT_TYPE: placeholder = (short) 0; break;
      case INT_TYPE: placeholder = 0; break;
      case BIGINT_TYPE: placeholder = 0L; break;
      case FLOAT_TYPE:
      case DOUBLE_TYPE: placeholder = 0.0; break;
      default: placeholder = "";
    }
    for (int i = 0; i < in_values.size(); ++i) {
      if (null == in_values.get(i)) {
        nulls[i / 8] |= 1 << (i % 8);
        in_values.set(i, placeholder);
      }
    }
    ByteBuffer bitmap = ByteBuffer.wrap(nulls);
    List<?> values = in_values;
    switch (in_type) {
      case BOOLEAN_TYPE: return TColumn.boolVal(new TBoolColumn((List<Boolean>) values, bitmap));
      case TINYINT_TYPE: return TColumn.byteVal(new TByteColumn((List<Byte>) values, bitmap));
      case SMALLINT_TYPE: return TColumn.i16Val(new TI16Column((List<Short>) values, bitmap));
      case INT_TYPE: return TColumn.i32Val(new TI32Column((List<Integer>) values, bitmap));
      case BIGINT_TYPE: return TColumn.i64Val(new TI64Column((List<Long>) values, bitmap));
      case FLOAT_TYPE:
      case DOUBLE_TYPE:
        return TColumn.doubleVal(new TDoubleColumn((List<Double>) values, bitmap));
      default: return TColumn.stringVal(new TStringColumn((List<String>) values, bitmap));
    }
  }

  /**
   * One value of a row; a null leaves the typed value (field 1) unset.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private static TColumnValue toValue(TTypeId in_type, Object in_value) {
    TColumnValue value;
    switch (in_type) {
      case BOOLEAN_TYPE: value = TColumnValue.boolVal(new TBoolValue()); break;
      case TINYINT_TYPE: value = TColumnValue.byteVal(new TByteValue()); break;
      case SMALLINT_TYPE: value = TColumnValue.i16Val(new TI16Value()); break;
      case INT_TYPE: value = TColumnValue.i32Val(new TI32Value()); break;
      case BIGINT_TYPE: value = TColumnValue.i64Val(new TI64Value()); break;
      case FLOAT_TYPE:
      case DOUBLE_TYPE: value = TColumnValue.doubleVal(new TDoubleValue()); break;
      default: value = TColumnValue.stringVal(new TStringValue());
    }
    if (null != in_value) {
      org.apache.thrift.TBase typed = (org.apache.thrift.TBase) value.getFieldValue();
      typed.setFieldValue(typed.fieldForId(1), in_value);
    }
    return value;
  }

  /**
   * A finished operation over the rows of an H2 metadata result set.
   */
  private interface MetadataCall {
    ResultSet call(java.sql.DatabaseMetaData in_metadata) throws SQLException;
  }

  private TExecuteStatementResp metadata(TSessionHandle in_session, TOperationType in_type,
      MetadataCall in_call) {
    Session session = m_sessions.get(key(in_session.getSessionId()));
    if (null == session) {
      return new TExecuteStatementResp(error("Unknown session"));
    }
    Operation operation = new Operation();
    operation.m_session = session;
    try {
      load(operation, in_call.call(session.m_connection.getMetaData()));
    } catch (SQLException e) {
      return new TExecuteStatementResp(error(e.getMessage()));
    }
    finish(operation, TOperationState.FINISHED_STATE, null);
    return register(operation, in_type);
  }

  @Override
  public TGetCatalogsResp GetCatalogs(TGetCatalogsReq req) {
    TExecuteStatementResp result =
        metadata(req.getSessionHandle(), TOperationType.GET_CATALOGS, md -> md.getCatalogs());
    TGetCatalogsResp response = new TGetCatalogsResp(result.getStatus());
    response.setOperationHandle(result.getOperationHandle());
    return response;
  }

  @Override
  public TGetSchemasResp GetSchemas(TGetSchemasReq req) {
    TExecuteStatementResp result = metadata(req.getSessionHandle(), TOperationType.GET_SCHEMAS,
        md -> md.getSchemas(req.getCatalogName(), req.getSchemaName()));
    TGetSchemasResp response = new TGetSchemasResp(result.getStatus());
    response.setOperationHandle(result.getOperationHandle());
    return response;
  }

  @Override
  public TGetTablesResp GetTables(TGetTablesReq req) {
    TExecuteStatementResp result = metadata(req.getSessionHandle(), TOperationType.GET_TABLES,
        md -> md.getTables(req.getCatalogName(), req.getSchemaName(), req.getTableName(),
            (null == req.getTableTypes()) ? null : req.getTableTypes().toArray(new String[0])));
    TGetTablesResp response = new TGetTablesResp(result.getStatus());
    response.setOperationHandle(result.getOperationHandle());
    return response;
  }

  @Override
  public TGetColumnsResp GetColumns(TGetColumnsReq req) {
    TExecuteStatementResp result = metadata(req.getSessionHandle(), TOperationType.GET_COLUMNS,
        md -> md.getColumns(req.getCatalogName(), req.getSchemaName(), req.getTableName(),
            req.getColumnName()));
    TGetColumnsResp response = new TGetColumnsResp(result.getStatus());
    response.setOperationHandle(result.getOperationHandle());
    return response;
  }

  /**
   * GetTypeInfo, GetTableTypes and GetFunctions always fail here, unlike Impala, which answers all
   * three.
   */
  @Override
  public TGetTypeInfoResp GetTypeInfo(TGetTypeInfoReq req) {
    return new TGetTypeInfoResp(error("GetTypeInfo is not supported by the stand-in"));
  }

  @Override
  public TGetTableTypesResp GetTableTypes(TGetTableTypesReq req) {
    return new TGetTableTypesResp(error("GetTableTypes is not supported by the stand-in"));
  }

  @Override
  public TGetFunctionsResp GetFunctions(TGetFunctionsReq req) {
    return new TGetFunctionsResp(error("GetFunctions is not supported by the stand-in"));
  }

  /**
   * The URL-safe form of a token, under which it is kept.
   */
  private static String urlSafe(String in_token) {
    return in_token.replace("=", "").replace("+", "-").replace("/", "_");
  }

  @Override
  public TGetDelegationTokenResp GetDelegationToken(TGetDelegationTokenReq req) {
    byte[] bytes = new byte[20];
    s_random.nextBytes(bytes);
    String token = Base64.getEncoder().encodeToString(bytes);
    m_tokens.put(urlSafe(token), req.getOwner());
    TGetDelegationTokenResp response = new TGetDelegationTokenResp(success());
    response.setDelegationToken(token);
    return response;
  }

  @Override
  public TCancelDelegationTokenResp CancelDelegationToken(TCancelDelegationTokenReq req) {
    return new TCancelDelegationTokenResp(
        (null == m_tokens.remove(urlSafe(req.getDelegationToken())))
            ? error("Unknown delegation token " + req.getDelegationToken()) : success());
  }

  @Override
  public TRenewDelegationTokenResp RenewDelegationToken(TRenewDelegationTokenReq req) {
    return new TRenewDelegationTokenResp(
        !m_tokens.containsKey(urlSafe(req.getDelegationToken()))
            ? error("Unknown delegation token " + req.getDelegationToken()) : success());
  }
}
