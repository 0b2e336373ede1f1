/*
 * Holds one expression and evaluates it in one of two ways. Java- or SQL-style text is parsed into
 * a JIParserNode tree and evaluated against a row value supplier. Groovy text is compiled by a
 * shared GroovyShell, and the resulting class and idle instances are cached in an
 * application-scoped ScriptLibrary keyed by the source text. For a Groovy evaluation, doEvaluate
 * builds a binding chain over the value supplier and installs a thread-local compile context only
 * while it finds or compiles the script. It then runs the script under a filtering context class
 * loader and returns the instance to the pool. The bindings resolve reserved names such as adf,
 * source and currentDate, and they share trust mode, privilege count, a timeout deadline and
 * resources that the root binding releases after the run. Static helpers read and write row values
 * and compute RowSet sum, count and avg aggregates for the parsed expression language.
 */
package oracle.jbo;

import groovy.lang.Binding;
import groovy.lang.GroovyCodeSource;
import groovy.lang.GroovyShell;
import groovy.lang.MetaClass;
import groovy.lang.MissingMethodException;
import groovy.lang.MissingPropertyException;
import groovy.lang.Script;
import groovy.transform.TypeChecked;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

import oracle.adf.model.config.AdfmConfig;
import oracle.adf.share.ADFContext;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.logging.UserLevelADFLogger;
import oracle.adf.share.perf.Counter;
import oracle.adf.share.perf.StateTracker;
import oracle.adf.share.security.AllowUntrustedScriptAccess;
import oracle.binding.expr.DataControlsExprMap;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboAbstractMap;
import oracle.jbo.common.JboBeanUtils;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.NewViewContainerIdProvider;
import oracle.jbo.common.PropertyMetadata;
import oracle.jbo.common.VariableImpl;
import oracle.jbo.domain.ObjectWrapper;
import oracle.jbo.expr.JIEvalException;
import oracle.jbo.expr.JIExpr;
import oracle.jbo.expr.JIExprJava;
import oracle.jbo.expr.JIExprSQL;
import oracle.jbo.expr.JIParserHelper;
import oracle.jbo.expr.JIParserNode;
import oracle.jbo.expr.JISyntaxError;
import oracle.jbo.expr.JIValueSupplier;
import oracle.jbo.script.ExprEvalWrapper;
import oracle.jbo.script.ExprPrecompile;
import oracle.jbo.script.ExprPrivCounter;
import oracle.jbo.script.ExprScan;
import oracle.jbo.script.ExprScriptException;
import oracle.jbo.script.ExprSecurityPolicy;
import oracle.jbo.script.ExprTimeout;
import oracle.jbo.script.ExprTrustSupplier;
import oracle.jbo.script.ExprTypeChecked;
import oracle.jbo.script.ExprVisualize;
import oracle.jbo.script.ScriptHelper;
import oracle.jbo.script.debug.server.Debugger;
import oracle.jbo.script.debug.server.ExprDebug;
import oracle.jbo.server.EvaluateExprCompileContextImpl;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ASTTransformationCustomizer;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.runtime.InvokerInvocationException;

/**
 * Expression evaluator class.
 */
public class ExprEval implements Serializable, JboReservedVarNames { 
  static final long serialVersionUID = 7289621258726840448L;
  public  static final int EXPR_STYLE_JAVA = 0;
  public  static final int EXPR_STYLE_SQL = 1;
  // Script languages are negative
  public  static final int EXPR_STYLE_GROOVY = -1;

  /**
   * Starts as the Java style, but every constructor sets it through setExprStyle before setExprStr
   * reads it to choose a parser.
   */
  private int mExprStyle = EXPR_STYLE_JAVA;

  /**
   * The bindings' getVariable methods intern the incoming key and compare it with these constants
   * using ==. This works because string literal constants are interned too, so a key built at run
   * time still matches, for example "curr" + "entDate" matches EXPR_KEY_ADFCURRENT_DATE.
   */
  public static final String EXPR_KEY_GROOVY_OUT              = "out";
  public static final String EXPR_KEY_ADF                     = "adf"; // reserved global variable
  public static final String EXPR_KEY_ADFCONTEXT              = "context"; // reserved global variable
  public static final String EXPR_KEY_ADFERROR                = "error"; // reserved global variable
  public static final String EXPR_KEY_ADFSELF                 = "object"; // reserved global variable
  public static final String EXPR_KEY_ADFSOURCE               = "source"; // reserved global variable
  public static final String EXPR_KEY_ADFVIEWOBJECT           = "viewObject";
  
  public static final String EXPR_KEY_ADFCURRENT_DATE         = "currentDate";
  public static final String EXPR_KEY_ADFCURRENT_DATETIME     = "currentDateTime";
  public static final String EXPR_KEY_ADFCRITERIAROW          = "isCriteriaRow";
  public static final String EXPR_KEY_ADFBCSESSION            = "userSession";
  public static final String EXPR_KEY_ADFUTIL                 = "util";
  public static final String EXPR_KEY_ADFCURRENT_DBDATE       = "currentDBDate";
  public static final String EXPR_KEY_ADFCURRENT_DBDATETIME   = "currentDBDateTime";
  public static final String EXPR_KEY_WEBSERVICES    = "webServices";

  public static final String EXPR_KEY_ADFDBTRANSACTION        = "DBTransaction";
  
  
  /**
   * Double-underscore keys are read from the value supplier rather than exposed to scripts under
   * these names. For example, the public name userSession is resolved by reading __userBCSession__
   * through the wrapper.
   */
  public static final String RESERVED_EXPR_KEY_ADFBCSESSION   = "__userBCSession__";
  public static final String RESERVED_EXPR_KEY_ADFCUSTOMGROOVY   = "__customGroovy__";
  public static final String RESERVED_EXPR_KEY_ADFGLOBALUTILITY   = "__globalUtility__";
  public static final String RESERVED_EXPR_KEY_SERVICERESOURCECONTAINERPATH = "__serviceresourcecontainerpath__";
  
  
  public final static String INTERNAL_MARKER_METHOD_NAME     = "__internaldummymarkermethod";
  /**
   * Groovy source for an empty method with the marker name, ending in a newline so further source
   * can follow on the next line.
   */
  public final static String INTERNAL_MARKER_METHOD          = "def "+INTERNAL_MARKER_METHOD_NAME+"() {}\n";
  /**
   * Two annotation lines placed ahead of untrusted script source.
   */
  public final static String INTERNAL_UNTRUSTED_SCRIPT_PREAMBLE =
                                        "@oracle.jbo.script.ExprScriptScanning\n@oracle.jbo.script.ExprScriptTimeout\n";
  /**
   * split drops the trailing empty string, so "a\nb\n".split("\n") has length 2, which is the
   * number of lines the preamble adds.
   */
  public final static int INTERNAL_UNTRUSTED_SCRIPT_PREAMBLE_LINES = INTERNAL_UNTRUSTED_SCRIPT_PREAMBLE.split("\n").length;

  /**
   * The logger names ExprEvalScriptLogger picks from, depending on whether the running script is
   * trusted.
   */
  public static final String TRUSTEDSCRIPTLOG = "oracle.jbo.ExprEval(Script)";
  public static final String UNTRUSTEDSCRIPTLOG = "oracle.adf.model.log.ApplicationScript";
  /**
   * parseScript names a script with no ExprDef as NAMEPREFIX + identifier + "_gs", and
   * createGroovyCodeSource appends ".groovy". So the identifier Emp_Sal yields
   * bc4j_Emp_Sal_gs.groovy, which ends in NAMEPOSTFIX.
   */
  public static final String NAMEPREFIX = "bc4j_";
  public static final String NAMEPOSTFIX = "_gs.groovy";
  
  /**
   * Sentinel that doOptimizedEvaluate returns when the optimized result is a real null. It keeps
   * that case apart from a plain null, which means "not optimized", and doEvaluate turns it back
   * into null.
   */
  private static final Object NULL_VALUE = new Object();
  
  /**
   * Null means undecided: isTypeChecked and isValidateOnEvaluate read a system property on first
   * use unless a static setter has already assigned a value.
   */
  private static Boolean mIsTypeChecked = null;
  private static Boolean mIsValidateOnEvaluate = null;
  private static final ADFLogger  mTypeCheckedLogger = ADFLogger.createADFLogger(ExprEval.class+".typeChecked");

  /**
   * Lock object held while the cached current-date evaluators are created.
   */
  private static Object mSyncObj = new Object();

    /**
     * When set, supplies the trust mode, whether there is a return value, the cache key, the code
     * source, the class name and the SourceHint. It is null for expressions built from a plain
     * string.
     */
    ExprDef mExprDef = null;
    private String mExprStr = null;
    private String mExprId = null;
    /**
     * Transient: readObject rebuilds mExpr through setExprStr after deserialization, and
     * getParsedExpr recomputes mParsedExpr lazily.
     */
    private transient JIExpr mExpr = null;
    private transient JIParserNode mParsedExpr = null;
    /**
     * The key under which the shared ScriptLibrary is stored in the application scope.
     */
    private static final String SCRIPT_LIBRARY_NAME 
                          = ExprEval.class.getName()+".scriptLibrary";

    /**
     * Performance counters read by the static getters. parse() counts each successful compile, the
     * two evaluation paths count executions, and findScript counts cache hits and misses.
     */
    private static final Counter PARSE_COUNTER
      = Counter.createCounter(Level.INFO, "/oracle/adf/model",
                              "parses", "groovy", "Parses");
    private static final Counter EXECUTE_COUNTER
      = Counter.createCounter(Level.INFO, "/oracle/adf/model",
                              "executes", "groovy", "Executes");
    private static final Counter OPTIMIZED_EXECUTE_COUNTER
      = Counter.createCounter(Level.INFO, "/oracle/adf/model",
                              "opt_executes", "groovy", "Optimized executes");
    private static final Counter CACHE_HIT_COUNTER
      = Counter.createCounter(Level.INFO, "/oracle/adf/model",
                              "cache_hits", "groovy", "Cache hits");
    private static final Counter CACHE_MISS_COUNTER
      = Counter.createCounter(Level.INFO, "/oracle/adf/model",
                              "cache_misses", "groovy", "Cache misses");
    private static final StateTracker CACHE_SIZE_TRACKER
        = StateTracker.createStateTracker(Level.INFO, "/oracle/adf/model",
                              "cache_siye", "groovy", (byte) 2,
                              "Script", "Cache size");
      
    public enum Privilege {
      local, elevated
    }

    /**
     * Object that scripts get for the name out. The annotation lets untrusted scripts call only
     * println and not construct the class.
     */
    @AllowUntrustedScriptAccess(allowConstructor = false, methodNames = { "println" })
    class ExprEvalScriptLogger implements ExprWrappable {
      UserLevelADFLogger logger;

      // Trusted scripts log under TRUSTEDSCRIPTLOG and all other trust modes under
      // UNTRUSTEDSCRIPTLOG, fixed when the logger is created.
      public ExprEvalScriptLogger(TrustMode trust) {
        if (trust.equals(TrustMode.trusted)) {
          logger = UserLevelADFLogger.createADFLogger(TRUSTEDSCRIPTLOG);
        } else {
          logger = UserLevelADFLogger.createADFLogger(UNTRUSTEDSCRIPTLOG);
        }
      }

      public void println(Object obj) {
        // Returns before calling toString when neither info logging nor user-level logging is on.
        // A null prints as "<null>", and a failure in toString or in logging is reported as a
        // warning instead of failing the script.
        if (!logger.isInfo() && !UserLevelADFLogger.IsUserLevelLoggingEnabled())
          return;
        try {
          logger.info(obj != null ? obj.toString() : "<null>");
        } catch (Exception ex) {
          logger.warning(ex.getMessage());
        }
      }
    }   
    
    public enum TrustMode { 
      untrusted, trusted 
    };

    public enum TypeCheckedMode {
      defer, never, always
    }
    
    /**
     * Groovy Binding that a script sees as its variable scope; variable reads go through
     * getVariable and writes go to the wrapped supplier. It links to a parent binding and
     * delegates the trust stack and privilege counting to it, so a plain instance needs a non-null
     * parent, while subclasses override both. The timeout deadline, security policy and scanning
     * flag are loaded lazily per binding, while the new-view flag and container id live on the
     * root binding.
     */
    public class GlobalGroovyBinding extends groovy.lang.Binding
                                     implements ExprTrustSupplier, ExprPrivCounter, NewViewContainerIdProvider {
      protected GlobalGroovyBinding parent;
      /**
       * Wraps the value supplier together with this binding and its parent, so values handed to
       * Groovy can reach the binding chain.
       */
      ExprEvalWrapper mExprSup;
      private Boolean scanningEnabled = null;
      private ExprSecurityPolicy policy = null;
      /**
       * After loadConfig this holds an absolute deadline in milliseconds since the epoch, or a
       * value below 1 meaning no limit.
       */
      private Long timeout = null;
      private boolean usedNewView = false;
      private Integer newViewContainerId = null;
      /**
       * Iterators registered here are closed only by RootGroovyBinding.releaseResources.
       */
      protected List<RowSetIterator> mRSIList = null;
      private Script mScript = null;
      private DataControlsExprMap mDataControlMap;

      GlobalGroovyBinding(ExprValueSupplier sup,
                          GlobalGroovyBinding parent) {
        mExprSup = new ExprEvalWrapper(sup, this, parent);
        this.parent = parent;
      }
      
      /**
       * Walks up from the parent, not from this, to the first RootGroovyBinding. It falls back to
       * this when the chain has no root, so it never returns null. For example, a Subordinate
       * binding whose parent is a root gets that root, and a root (parent null) gets itself.
       */
      protected GlobalGroovyBinding getRootBinding() {
        GlobalGroovyBinding rootBinding = parent;
        while (rootBinding != null && !(rootBinding instanceof RootGroovyBinding)) {
          rootBinding = rootBinding.parent;
        }
        return rootBinding != null ? rootBinding : this;
      }

      public String getExprStr() {
        return ExprEval.this.getExprStr();
      }

      public void registerRSI(RowSetIterator rsi) {
        if (mRSIList == null) {
          mRSIList = new ArrayList<RowSetIterator>(10);
        }
        mRSIList.add(rsi);
      }
      
      /**
       * Marks the root, so its releaseResources calls the view object helper after the run.
       */
      public void signalUsedNewView() {
        GlobalGroovyBinding rootBinding = getRootBinding();
        if (rootBinding != null) {
          rootBinding.usedNewView = true;
        }
      }
      
      protected boolean isUsedNewView() {
        return usedNewView;
      }

      /**
       * Reading through the root makes every binding in one chain share a single container id.
       */
      @Override
      public Integer getContainerId() {
        GlobalGroovyBinding rootBinding = getRootBinding();
        if (rootBinding != null) {
          return rootBinding.newViewContainerId;
        }
        return null;
      }
      
      /**
       * An id can be set only once per root; a second call throws even if it passes the same
       * value.
       */
      @Override
      public void setContainerId(Integer id) {
        GlobalGroovyBinding rootBinding = getRootBinding();
        if (rootBinding != null) {
          if (rootBinding.newViewContainerId != null) {
            throw new JboException("Cannot reset container id");
          }
          rootBinding.newViewContainerId = id;
        }
      }

      /**
       * Delegates up the chain until a SubordinateGroovyBinding, which keeps the actual counter,
       * answers.
       */
      @Override
      public int pushPriv() {
        return parent.pushPriv();
      }
      
      @Override
      public int popPriv() {
        return parent.popPriv();
      }
            
      /**
       * Set by internalEvaluateGroovyScript just before the script runs.
       */
      public Script getScript() {
        return mScript;
      }
      
      public void setScript(Script script) {
        mScript = script;
      }
      
      public String getExprIdentifier() {
        return ExprEval.this.getExprIdentifier();
      }


      /**
       * Reads the scanning flag from the model config map, the security policy when none is held
       * yet, and the policy's timeout. Scanning defaults to true and the timeout to 300000 ms. A
       * relative timeout becomes a deadline once: a policy timeout of 1000 read at time T gives
       * T+1000, and later calls keep that deadline because deadlineSet is then true.
       */
      private void loadConfig() {
        // Loaded again when no policy was found: the deadline of the first load stays.
        boolean deadlineSet = timeout != null;
        Map adfmMap = AdfmConfig.getAdfmConfigMap();
        if (adfmMap != null) {
          scanningEnabled = (Boolean) adfmMap.get("jbo.expr.scanning");
        }
        if (policy == null) {
          policy = AdfmConfig.getExprSecurityPolicy();
        }
        if (policy != null && !deadlineSet) {
          timeout = policy.getTimeout();
        }
        if (scanningEnabled == null) {
          scanningEnabled = true;
        }
        if (timeout == null) {
          timeout = 300000L;
        }
        if (timeout > 0L && !deadlineSet) {
          long current = System.currentTimeMillis();
          timeout = timeout + current;
        }
      }
      
      /**
       * The first call loads the configuration, so the deadline is counted from the first check or
       * policy access, not from when the binding was built. A timeout below 1 turns checking off;
       * otherwise ExprTimeoutException is thrown once the clock passes the deadline.
       */
      public void checkTimeout() {
        if (timeout == null) {
          loadConfig();          
        } 
        if (timeout < 1) {
          return;
        }
        long current = System.currentTimeMillis();
        if (current > timeout) {
          throw new ExprTimeoutException();
        }
      }

      /**
       * Can return null when no policy is configured, and each such call reloads the
       * configuration.
       */
      public ExprSecurityPolicy getExprSecurityPolicy() {
        if (policy == null) {
          loadConfig();
        }        
        return policy;
      }

      public boolean isScanningEnabled() {
        if (scanningEnabled == null) {
          loadConfig();
        }
        return scanningEnabled;
      }

      /**
       * Reads the top of the shared trust stack, which Subordinate bindings seed with the
       * evaluator's trust mode. A peek on an empty stack throws EmptyStackException.
       */
      public boolean isTrusted() {
        return getTrustStack().peek().equals(TrustMode.trusted);
      }

      public TrustMode getTrustMode() {
        return getTrustStack().peek();
      }

      /**
       * Callers must pair each push with a popTrust so the chain returns to the trust mode it had
       * before.
       */
      public void pushTrust(TrustMode trust) {
        getTrustStack().push(trust);
      }
      
      public void pushUntrusted() {
        getTrustStack().push(TrustMode.untrusted);
      }
      
      public TrustMode popTrust() {
        return getTrustStack().pop();
      }
      
      
      protected TrustStack getTrustStack() {
        return parent.getTrustStack();
      }
              
      /**
       * Thin wrapper over java.util.Stack holding the nested trust modes of one binding chain.
       */
      class TrustStack {
        Stack<TrustMode> s = new Stack<TrustMode>();
        TrustMode peek() {
          return s.peek();
        }
        TrustMode pop() {
          return s.pop();
        }
        void push(TrustMode trust) {
          s.push(trust);
        }
      }

      public Object getVariable(String key) {
         // Interning lets the == comparisons below match the literal key constants.
         key = key.intern();
         // Resolves adf to this binding, context to the current ADFContext, out to a wrapped
         // script logger and webServices to the data control map. Any other name, including
         // __customGroovy__ when the wrapped object is not an ExprValueSupplier, ends in
         // MissingPropertyException.
         if (ExprEval.EXPR_KEY_ADF == key) {
          return this;
        } else if (ExprEval.EXPR_KEY_ADFCONTEXT == key) {
          return ADFContext.getCurrent();
        } else if (RESERVED_EXPR_KEY_ADFCUSTOMGROOVY == key && mExprSup != null) {
          Object o = mExprSup.getWrapped();
          if (o instanceof ExprValueSupplier) {
            ExprValueSupplier xvs = (ExprValueSupplier) o; 
            Object ret = xvs.getExprVarVal(key);
            if (ret != null) {
              return ret;
            }
            return o;
          }          
        } else if (EXPR_KEY_ADFUTIL == key) {
          // The global script from an ExprScriptSupplier gets a new GlobalGroovyBinding whose
          // parent is this binding, so its trust and privilege calls route back into this chain.
          // The result is null when there is no global script.
          Script global = null;
          if (mExprSup != null) {
            Object o = mExprSup.getWrapped();
            if (o instanceof ExprScriptSupplier) {
              ExprScriptSupplier xss = (ExprScriptSupplier) o;
              global = xss.getGlobalScript();
            }
          }
          if (global == null) {
            return null;
          }
          Binding binding = new GlobalGroovyBinding((ExprValueSupplier) mExprSup.getWrapped(), this);
          global.setBinding(binding);
          return global;
        } else if (EXPR_KEY_GROOVY_OUT == key) {
          return ExprEvalWrapper.wrapInGroovyObject(new ExprEvalScriptLogger(getTrustMode()), this, key);
        } else if (ExprEval.EXPR_KEY_WEBSERVICES == key) {
           return getDataControlMap();
        } 
          
        throw new MissingPropertyException(key, getClass());
      }
      
      /**
       * Created once per binding from the service resource container path and dropped by
       * releaseResources.
       */
      protected final Object getDataControlMap() {
        if (mDataControlMap == null) {
          mDataControlMap = new DataControlsExprMap(getServiceResourceContainerPath());
        }
        return mDataControlMap;
      }

      /**
       * Returns null when the wrapped object is not an ExprValueSupplier or has no value for the
       * reserved key.
       */
      private String getServiceResourceContainerPath() {     
        String serviceResourceContainerPath = null;
        Object o = mExprSup.getWrapped();
        if (o instanceof ExprValueSupplier) {
          ExprValueSupplier exprEvalSupplier = (ExprValueSupplier) o; 
          serviceResourceContainerPath = (String) exprEvalSupplier.getExprVarVal(ExprEval.RESERVED_EXPR_KEY_SERVICERESOURCECONTAINERPATH);
        }
        return serviceResourceContainerPath;
      }
      
      /**
       * Script assignments are written through the wrapper to the supplier instead of into the
       * binding's own variable map.
       */
      public void setVariable(String key, Object value) {
        mExprSup.setProperty(key, value);
      }
      
      /**
       * The base binding releases only the data control map; RootGroovyBinding also closes
       * registered iterators and cleans up new views.
       */
      public void releaseResources() {
        releaseDataControlMap();
      }
      
      private void releaseDataControlMap() {
        if (mDataControlMap != null) {
          mDataControlMap.releaseResources();
        }
        mDataControlMap = null;
      }
    }
    
    /**
     * Binding used for evaluation. It adds object, error, the date names, criteria-row and session
     * names, then adf-map lookups, and finally falls back to supplier properties. It keeps its own
     * privilege counter and, unless its parent is exactly a GlobalGroovyBinding, its own trust
     * stack.
     */
    class SubordinateGroovyBinding extends GlobalGroovyBinding {
        /**
         * Hides the inherited mExprSup. Code in this class uses this wrapper, while inherited
         * methods such as getServiceResourceContainerPath use the one built by the super
         * constructor; both wrap the same supplier.
         */
        ExprEvalWrapper mExprSup;
        /**
         * Extra names passed by the caller. They are consulted after the reserved names and before
         * out and the supplier's properties, so they can replace out but not adf or object.
         */
        Map mMap;
        private int privcount = 0;
        private TrustStack ets;

        SubordinateGroovyBinding(ExprValueSupplier sup, Map adfNames,
                                 GlobalGroovyBinding parent) {
          super(sup, parent);
          mExprSup = new ExprEvalWrapper(sup, this, parent);
          mMap = adfNames;
        }
        
        /**
         * Returns the new depth: two pushes return 1 then 2, and two pops then return 1 and 0.
         */
        public int pushPriv() {
          return ++privcount;
        }
       
        public int popPriv() {
          return --privcount;
        }
        
        /**
         * Shares the parent's stack when the parent is exactly a GlobalGroovyBinding, as for the
         * binding made for util. Otherwise it creates one stack, cached in ets and seeded with the
         * evaluator's trust mode, which is trusted when there is no ExprDef.
         */
        protected TrustStack getTrustStack() {
          if (ets != null) {
            return ets;
          }
          if (parent != null && GlobalGroovyBinding.class == parent.getClass()) {
            return parent.getTrustStack();
          }
          ets = new TrustStack();
          ets.push(ExprEval.this.getTrustMode());
          return ets;
        }
        
        public Object getVariable(String key) {
          key = key.intern();
          if (ExprEval.EXPR_KEY_ADF == key) {
            return this;
          } else if (ExprEval.EXPR_KEY_ADFCONTEXT == key) {
            return ADFContext.getCurrent();
          } else if (ExprEval.EXPR_KEY_WEBSERVICES == key) {
            return getDataControlMap();
          } else if (ExprEval.EXPR_KEY_ADFSELF == key) {
            return mExprSup;
          // Special error found
          } else if (ExprEval.EXPR_KEY_ADFERROR == key &&
                     mExprSup.getWrapped() instanceof ExprValueErrorHandler) {
              return mExprSup;
          //  Handle EXPR_KEY_ADFCURRENT_DATE;
          } else if (ExprEval.EXPR_KEY_ADFCURRENT_DATE == key) {
            // Midnight of today in the default time zone as a java.sql.Date: 14:35:10.250 becomes
            // 00:00:00.000 on the same day.
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return new java.sql.Date(cal.getTimeInMillis());
          } else if (ExprEval.EXPR_KEY_ADFCURRENT_DATETIME == key) {
            return new java.sql.Timestamp(System.currentTimeMillis());
          } else if (ExprEval.EXPR_KEY_ADFCURRENT_DBDATETIME == key) {
            // The database time is read through the DBTransaction property's currentDbTime and
            // wrapped for Groovy.
            ExprEvalWrapper w = (ExprEvalWrapper) mExprSup.getPropertyInternal(ExprEval.EXPR_KEY_ADFDBTRANSACTION, true, false);
            Timestamp t = (Timestamp) w.getPropertyInternal("currentDbTime", true, false);
            return ExprEvalWrapper.wrapInGroovyObject(t, this);
          } else if (ExprEval.EXPR_KEY_ADFCURRENT_DBDATE == key) {
            // Same database time, truncated to midnight the way currentDate truncates the local
            // clock.
            ExprEvalWrapper w = (ExprEvalWrapper) mExprSup.getPropertyInternal(ExprEval.EXPR_KEY_ADFDBTRANSACTION, true, false);
            Timestamp t = (Timestamp) w.getPropertyInternal("currentDbTime", true, false);
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(t);
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            java.sql.Date d = new java.sql.Date(cal.getTimeInMillis());
            return ExprEvalWrapper.wrapInGroovyObject(d, this);
          } else if (ExprEval.EXPR_KEY_ADFCRITERIAROW == key) {
              // True only when the unwrapped supplier's class name ends with ViewCriteriaRowImpl
              // or ViewCriteriaRow, and false when there is no supplier.
              if (mExprSup == null || mExprSup.unwrap() == null)
              {
                return false;
                  }
              else {
                if (mExprSup.unwrap().getClass().getName().endsWith("ViewCriteriaRowImpl")
                    || 
                    mExprSup.unwrap().getClass().getName().endsWith("ViewCriteriaRow")
                   )
                {
                  return true;
                }
                else
                {
                  return false;
                }
              } 
          } else if (ExprEval.EXPR_KEY_ADFBCSESSION == key && mExprSup!=null){
             // userSession is read through the reserved key on the wrapper.
             return mExprSup.getPropertyInternal(RESERVED_EXPR_KEY_ADFBCSESSION, true);
          }  else if (RESERVED_EXPR_KEY_ADFCUSTOMGROOVY == key && mExprSup != null) {
            Object o = mExprSup.getWrapped();
            if (o instanceof ExprValueSupplier) {
              ExprValueSupplier xvs = (ExprValueSupplier) o; 
              Object ret = xvs.getExprVarVal(key);
              if (ret != null) {
                return ret;
              }
              return o;
            }          
          }   else if (EXPR_KEY_ADFUTIL == key) {
              Script global = null;
              if (mExprSup != null) {
                Object o = mExprSup.getWrapped();
                if (o instanceof ExprScriptSupplier) {
                  ExprScriptSupplier xss = (ExprScriptSupplier) o;
                  global = xss.getGlobalScript();
                }
              }
              if (global == null) {
                return null;
              }
              Binding binding = new GlobalGroovyBinding((ExprValueSupplier) mExprSup.getWrapped(), this);
              global.setBinding(binding);
              return global;
          }
          if (mMap  != null && mMap.containsKey(key)) {
              return mMap.get(key);  
          }
          if (EXPR_KEY_GROOVY_OUT == key) {
            return ExprEvalWrapper.wrapInGroovyObject(new ExprEvalScriptLogger(getTrustMode()), this, key);
          }
          // Last resort: the supplier's property through the wrapper.
          // JboAbstractMap.MAP_NULL_VALUE becomes null, and any other value is wrapped for Groovy
          // with its key.
          Object ret = mExprSup.getPropertyInternal(key, true);
          boolean propertyaccess = !EXPR_KEY_ADFSOURCE.equals(key);
          return JboAbstractMap.MAP_NULL_VALUE.equals(ret)? null: ExprEvalWrapper.wrapInGroovyObject(ret, this, key);
          }
          /**
           * Overridden so writes use this class's wrapper rather than the hidden inherited one.
           */
          public void setVariable(String key, Object value) {
            mExprSup.setProperty(key, value);
          }
        }

        /**
         * Top of a binding chain, with a null parent. It is the only binding whose resources are
         * released after a run, and it holds the container id and the new-view flag for every
         * binding below it.
         */
        class RootGroovyBinding extends SubordinateGroovyBinding {
          /**
           * The helper class and static method are found by reflection at release time rather than
           * linked at compile time.
           */
          private static final String BASE_SCRIPT_VO_HELPER_CLASS = "oracle.jbo.server.BaseScriptViewObjectHelper";
          private static final String RELEASE_RESOURCE_METHOD = "releaseResourcesForViewObjectInstancesForProgrammaticUse";
          
          RootGroovyBinding(ExprValueSupplier sup, Map adfNames) {
            super(sup, adfNames, null);
          }
          
          public void releaseResources() {
            // Closes every iterator that scripts registered during the run.
            if (mRSIList != null && !mRSIList.isEmpty()) {
              for (RowSetIterator rsi : mRSIList) {
                rsi.closeRowSetIterator();
              }
            }
            // Calls the helper only when a script used a new view and the supplier has a non-null
            // source. It passes this binding as the container id provider, and any reflection
            // failure becomes a JboException.
            if (isUsedNewView() && mExprSup != null) {
              Object unwrapped = mExprSup.unwrap();
              if (unwrapped instanceof ExprValueSupplier) {
                Object source = ((ExprValueSupplier) unwrapped).getExprVarVal(EXPR_KEY_ADFSOURCE);
                if (source != null) {
                  try {
                      Class c = JBOClass.forName(BASE_SCRIPT_VO_HELPER_CLASS);
                      Method m = c.getMethod(RELEASE_RESOURCE_METHOD, Object.class, NewViewContainerIdProvider.class);
                      m.invoke(null, source, this);
                  } catch (ClassNotFoundException e) {
                    throw new JboException("Cannot load "+BASE_SCRIPT_VO_HELPER_CLASS);
                  } catch (NoSuchMethodException e) {
                    throw new JboException("Cannot find method "+RELEASE_RESOURCE_METHOD); 
                  } catch (IllegalAccessException e) {
                    throw new JboException(e);
                  } catch (InvocationTargetException e) {
                    throw new JboException(e);
                  }
                }
              }          
            }
            // The data control map is released after the view cleanup.
            super.releaseResources();
          }
        }
    
public ExprEval(int style)
{
    setExprStyle(style);
}

/**
 * The style must be set before setExprStr, because it decides whether the text is parsed or kept
 * as Groovy source.
 */
public ExprEval(String exprStr, int style)
{
    setExprStyle(style);
    setExprStr(exprStr, null);
}

/**
 * The identifier is flattened by setExprIdentifier and later names the generated script class.
 */
public ExprEval(String exprStr, int style, String id)
{
    setExprStyle(style);
    setExprStr(exprStr, null);
    setExprIdentifier(id);
}

/**
 * The parser helper is passed to the Java or SQL parser that setExprStr builds.
 */
public ExprEval(String exprStr, int style, JIParserHelper ph)
{
    setExprStyle(style);
    setExprStr(exprStr, ph);
}

/**
 * A definition-based evaluator is always Groovy, with its source and identifier taken from the
 * definition.
 */
public ExprEval(ExprDef exprDef) {
    mExprDef = exprDef;
    setExprStyle(EXPR_STYLE_GROOVY);
    setExprStr(mExprDef.getExpressionSource(), null);
    setExprIdentifier(exprDef.getExprIdentifier());
}


public int getExprStyle()
{
    return mExprStyle;
}

/**
 * Changing the style does not reparse the text; setExprStr has to be called again for the new
 * style to take effect.
 */
void setExprStyle(int style)
{
    mExprStyle = style;
}

/**
 * Without a definition, expressions run as trusted.
 */
private TrustMode getTrustMode() {
  if (mExprDef != null) {
    return mExprDef.getTrustMode();  
  }
  return TrustMode.trusted;
}

/**
 * Without a definition, the script's result is returned; with one that has no return, evaluation
 * yields Boolean.TRUE.
 */
private boolean getExprHasReturn() {
  if (mExprDef != null) {
    return mExprDef.hasReturn();
  }
  return true;
}


// Current date object.
private static ExprEval mExprCurDate = null;
private static ExprEval mExprCurDateTime = null;

    /**
     * Builds the Groovy evaluator once and evaluates it on every call with no supplier and a root
     * binding. Its class is cached in the ScriptLibrary under the script text, so later calls skip
     * compiling.
     */
    static Object getCurrentDate()
    {
        if (mExprCurDate == null) {
          String EXPR_CURDATE_SCR 
              = "return new oracle.jbo.domain.Date(new java.sql.Date(System.currentTimeMillis()));";
          synchronized (mSyncObj) {
            mExprCurDate = new ExprEval(EXPR_CURDATE_SCR, EXPR_STYLE_GROOVY);
          }
        }
        return mExprCurDate.doEvaluate(null, null, true);
    }

    /**
     * These getters return the current value of the matching counter.
     */
    public static long getParseCount() {
      return PARSE_COUNTER.getValue();
    }

    public static long getExecuteCount() {
      return EXECUTE_COUNTER.getValue();
    }
    
    public static long getOptimizedExecuteCount() {
      return OPTIMIZED_EXECUTE_COUNTER.getValue();
    }

    public static long getCacheHitCount() {
      return CACHE_HIT_COUNTER.getValue();
    }

    public static long getCacheMissCount() {
      return CACHE_MISS_COUNTER.getValue();
    }

    /**
     * Returns a new, modifiable list on each call.
     */
    public static List<String> getTrustedExprPropertyNames() {
      List<String> lst = new ArrayList<String>(3);
      lst.add(RESERVED_EXPR_KEY_ADFBCSESSION);
      lst.add(EXPR_KEY_ADFSOURCE);
      lst.add(EXPR_KEY_ADFERROR);
      return lst;
  }
  
    /**
     * Works like getCurrentDate, but the script builds the domain Date from a Timestamp, keeping
     * the time of day.
     */
    static Object getCurrentDateTime()
    {
        if (mExprCurDateTime == null) {
          String EXPR_CURDATETIME_SCR 
              ="import oracle.jbo.domain.Date; return new Date(new java.sql.Timestamp(System.currentTimeMillis()));";
          synchronized (mSyncObj) {
            mExprCurDateTime = new ExprEval(EXPR_CURDATETIME_SCR, EXPR_STYLE_GROOVY);
          }
        }
        return mExprCurDateTime.doEvaluate(null, null, true);
    }

    public String getExprStr()
    {
        return mExprStr;
    }

    /**
     * A null id leaves any earlier identifier in place.
     */
    private void setExprIdentifier(String id) {
      if (id != null) {
        mExprId = JboNameUtil.flattenName(id);
      }
    }

    /**
     * Groovy text is only stored and compiled later by findScript. For SQL, a leading " WHERE " is
     * stripped in any letter case, so " where a = 1" becomes "a = 1"; text without the leading
     * space is kept. The parser is only created here, and clearing mParsedExpr makes the next
     * getParsedExpr parse the new text.
     */
    public void setExprStr(String exprStr, JIParserHelper ph)
    {
        mExprStr = exprStr;
        if (mExprStr != null && mExprStyle != EXPR_STYLE_GROOVY)
        {
            if (mExprStyle == EXPR_STYLE_SQL && mExprStr.toUpperCase().startsWith(" WHERE "))
            {
                mExprStr = mExprStr.substring(" WHERE ".length());
            }
            StringReader inReader = new StringReader(mExprStr);
            if (mExprStyle == EXPR_STYLE_JAVA)
                mExpr = new JIExprJava(new LineNumberReader(inReader), ph);
            else
                mExpr = new JIExprSQL(new LineNumberReader(inReader), ph);
            
            mExpr.setContinueRead(true);
        }
        else
        {
            mExpr = null;
        }
        mParsedExpr = null;
    }

    /**
     * An explicit identifier wins over the definition's identifier.
     */
    public String getExprIdentifier() {
      if (mExprId != null) {
        return mExprId;
      }
      if (mExprDef != null) {
        return mExprDef.getExprIdentifier();
      }
      return null;
    } 
    
    /**
     * Parses once and caches the tree; noMoreTokenCheck makes the whole string part of one
     * expression. For Groovy it returns only what setParsedExpr stored.
     */
    public JIParserNode getParsedExpr()
    {
        if (mExprStyle != EXPR_STYLE_GROOVY && mParsedExpr == null && mExpr != null) {
            JIParserNode parsedExpr = mExpr.getExpr();
            mExpr.noMoreTokenCheck();
            mParsedExpr = parsedExpr;
        }
        return mParsedExpr;
    }

    public void setParsedExpr(JIParserNode parsedExpr)
    {
        mParsedExpr = parsedExpr;
    }    
   
    /**
     * Without a definition the source text itself is the key, so evaluators with identical text
     * share cached classes and instances.
     */
    private String getCacheKey() {
      if (mExprDef != null) {
        return mExprDef.getCacheKey(mExprStr);
      }
      return mExprStr;
    }

    /**
     * Lookup order is a pooled instance, then a new instance of the cached class, then a fresh
     * compile. Only compiles for evaluation record the class; with validate-on-evaluate, a
     * validation compile, possibly type checked, runs first. An IllegalAccessException while
     * instantiating falls through to compiling, and any other failure is wrapped in
     * RuntimeException. Non-Groovy styles return null. The instance is not put back here; callers
     * return it with putScript after use.
     */
    private Script findScript(boolean forEvaluation) {
        
        Script script = null;
        if (mExprStyle == EXPR_STYLE_GROOVY) {          
          ScriptLibrary library = getLibrary(true);
          String cacheKey = getCacheKey();
          script = library.getScript(cacheKey);
          if (script == null) {
            Class scriptClazz = library.getScriptClass(cacheKey);
            if (scriptClazz != null) {
              try {
                script = (Script)scriptClazz.newInstance();
              } catch (IllegalAccessException iae) {
                if (Diagnostic.isOn()) {
                    Diagnostic.println("Script with name: " + getExprIdentifier() + 
                        ", resulted in an IllegalAccessException with message " + 
                        iae.getMessage());
                    Diagnostic.println("Skipping cache for " + getExprIdentifier());
                  }
              } catch (Throwable th) {
                throw new RuntimeException(th);
              }
            }
          }            
          if (script == null) {            
            if (forEvaluation && isValidateOnEvaluate()) {
              parseScript(false);
            }
            script = parseScript(forEvaluation);
            if (forEvaluation) {
              library.setScriptClass(getCacheKey(), script.getClass());
            }
            CACHE_MISS_COUNTER.increase();
          } else {
            CACHE_HIT_COUNTER.increase();
          }
        }
        return script;
    }
    
    public Script getParsedScript() {
      return getParsedScript(null);
    }
    
    /**
     * The compile context stays installed only while findScript runs and is restored in finally.
     * Because forEvaluation is false, the class is not cached and the compile may be type checked.
     */
    public Script getParsedScript(ExprValueSupplier valSupplier) {
      RootGroovyBinding binding = valSupplier != null ? new RootGroovyBinding(valSupplier, null) : null;
      ExprCompileContext old = setEvaluateCompileContext(binding, null);
      try {
        return findScript(false);
      } finally {
        setCompileContext(old);
      }  
    }
    
    /**
     * Per-thread compile context that parseScript requires and that getCompileContext and
     * getCompileDef expose.
     */
    private static ThreadLocal<ExprCompileContext> mCompileContext 
        = new ThreadLocal<ExprCompileContext>();
    
    /**
     * When a context is already installed, returns it without installing another, so the caller's
     * restore in finally puts the same context back. Otherwise it builds a context from the
     * definition, the binding, the supplier when it also supplies types, and, only under
     * validate-on-evaluate, the supplier's source. It returns the previous null, so the restore
     * removes the context again.
     */
    private ExprCompileContext setEvaluateCompileContext(
                                 GlobalGroovyBinding binding,
                                 Object source) { 
      ExprCompileContext old = getCompileContext();
      if (old != null) {
        return old;
      }
      ExprValueSupplier valSupplier = null;
      if (binding != null) {
        Object wrapped = binding.mExprSup.getWrapped();
        valSupplier = (wrapped instanceof ExprValueSupplier) ? (ExprValueSupplier) wrapped : null;
      }     
      if (source == null && valSupplier != null && isValidateOnEvaluate()) {
        source = valSupplier.getExprVarVal("source");
      }
      ExprCompileContext compileContext = new EvaluateExprCompileContextImpl(mExprDef, source, 
          (valSupplier instanceof ExprValueTypeSupplier) ? (ExprValueTypeSupplier)valSupplier : null,
              binding);

      return setCompileContext(compileContext);
    }
    
    /**
     * Compiles under the given context to surface errors; the class is not cached.
     */
    public void validate(ExprCompileContext compileContext) {
      ExprCompileContext old = setCompileContext(compileContext);
      try {
        findScript(false);
      } finally {
        setCompileContext(old);
      }
    }
    
    /**
     * Compiles or fetches for evaluation, so the class is cached. The returned instance is not put
     * back into the pool.
     */
    public Script compileOperations(ExprCompileContext compileContext) {
      ExprCompileContext old = null;
      try {
        old = setCompileContext(compileContext);
        return findScript(true);
      } finally {
        setCompileContext(old);
      }
    }  
    
    /**
     * On JDKs whose java.vendor contains the string checked here, the context loader is returned
     * unfiltered. Otherwise each call wraps the context loader in a new loader that reports
     * BeanInfo classes and resources, BaseScriptGroovy lookups and classes in the
     * groovy.runtime.metaclass package as not found. The bean introspector and Groovy probe for
     * exactly these names.
     */
    private static ClassLoader getFilteringClassLoader() {
      boolean isIBMJDK = (Boolean)AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
          return(System.getProperty("java.vendor").indexOf("IBM") >= 0);
        }
      });
      if (isIBMJDK) {
        return Thread.currentThread().getContextClassLoader();
      }
      else {
        // Hides BeanInfo, MetaClass and BaseScriptGroovy lookups from the parent loader
        return new ClassLoader(Thread.currentThread().getContextClassLoader()) {
          public URL getResource(String name) {
            return (name.endsWith("BeanInfo.groovy") || name.endsWith("MetaClass.groovy") || (name.endsWith("BaseScriptGroovy.groovy")) ? null : super.getResource(name));
          }

          protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (name.endsWith("BeanInfo")) {
              throw new ClassNotFoundException(name);
            } else if (name.indexOf("$BaseScriptGroovy") >= 0) {
              throw new ClassNotFoundException(name);
            } else if (name.startsWith("groovy.runtime.metaclass")) {
              throw new ClassNotFoundException(name);
            }
            return super.loadClass(name, resolve);
          }
        };
      }
    }

    /**
     * Runs privileged and returns the previous loader for restoring. A null argument changes
     * nothing, so restoring a null old loader in finally is harmless.
     */
    private ClassLoader setLoader(final ClassLoader loader) {
      return AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
        public ClassLoader run() {
          ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
          if (loader != null) {
            Thread.currentThread().setContextClassLoader(loader);
          }
          return oldLoader;
        }
      });
    }

    
    public static ExprCompileContext getCompileContext() {
      return mCompileContext.get();
    }
    
    /**
     * Returns null when no compile context is installed on this thread.
     */
    public static Object getCompileDef() {
      ExprCompileContext context = getCompileContext();
      if (context != null) {
        return context.getExprDef();
      }
      return null;
    }
    
    /**
     * Passing null makes the next isTypeChecked read the system property again.
     */
    public static void setTypeChecked(Boolean isTypeChecked) {
      mIsTypeChecked = isTypeChecked;
    }
    
    /**
     * The property is parsed with Boolean.valueOf, so "TRUE" and "true" give true and any other
     * text gives false; when the property is absent the value is false. The result is kept until
     * setTypeChecked changes it.
     */
    private static boolean isTypeChecked() {
      if (mIsTypeChecked == null)
      {
        String value = 
          AccessController.doPrivileged(new PrivilegedAction<String>() {
            public String run() {
              return System.getProperty("__adf.internal.groovy.type_checked");
            }
          });
        mIsTypeChecked = value != null ? Boolean.valueOf(value) : Boolean.FALSE;
      }
      return mIsTypeChecked;
    }


    /**
     * Passing null makes the next isValidateOnEvaluate read the system property again.
     */
    public static void setValidateOnEvaluate(Boolean isValidateOnEvaluate) {
      mIsValidateOnEvaluate = isValidateOnEvaluate;
    }
    
    /**
     * Parsed like isTypeChecked. When true, findScript runs an extra validation compile before
     * each evaluation compile, and the compile context receives the supplier's source.
     */
    private static boolean isValidateOnEvaluate() {
      if (mIsValidateOnEvaluate == null)
      {
        String value = 
          AccessController.doPrivileged(new PrivilegedAction<String>() {
            public String run() {
              return System.getProperty("__adf.internal.groovy.validate_on_evaluate");
            }
          });
        mIsValidateOnEvaluate = value != null ? Boolean.valueOf(value) : Boolean.FALSE;
      }
      return mIsValidateOnEvaluate;
    }

    
    /**
     * A null argument removes the thread-local entry. The previous context is returned so callers
     * can restore it in finally.
     */
    public static ExprCompileContext setCompileContext(ExprCompileContext compileContext) {
      ExprCompileContext rtn = getCompileContext();
      if (compileContext != null) {
        mCompileContext.set(compileContext);
      } else {
        mCompileContext.remove();
      }
      return rtn;
    }
    
    
    /**
     * Requires a compile context on this thread and throws without one. Type checking is tried
     * only for non-evaluation compiles when it is enabled and the context supports it; otherwise a
     * warning is logged.
     */
    private Script parseScript(boolean forEvaluation) {
      Script script = null;
      if (mExprStyle == EXPR_STYLE_GROOVY) {
        ExprCompileContext compileContext = getCompileContext();
        if (compileContext == null) {
          throw new JboException(new IllegalStateException("Must have a compile context to find a script"));
        }
        boolean typeChecked = false;
        if (!forEvaluation && isTypeChecked())
        {
          if (compileContext.canTypeCheck()) {
            typeChecked = true; 
          }
          else if (mTypeCheckedLogger.isWarning()) {
            mTypeCheckedLogger.warning("Could not type check script for " + mExprId + ".  A type checked context is not available.");
          }
        }

        try {
          ClassLoader oldLoader = null;
          try {
                        String fileName = null;
                        String exprStr = null;
                        GroovyCodeSource gCodeSource = null;
                        if (mExprDef != null)
                        {
                            // The code source comes from the definition's CodeSource when present;
                            // otherwise from the definition's class name, then from
                            // bc4j_<identifier>_gs, and finally the bare name bc4j.
                            CodeSource codeSource = mExprDef.getCodeSource();
                            if (codeSource != null)
                            {
                                gCodeSource = codeSource.getGroovyCodeSource(true);
                            }
                            else {
                                gCodeSource = createGroovyCodeSource(mExprStr, mExprDef.getScriptClassName(mExprStr));
                            }
                        }
                        else if (getExprIdentifier() != null) {
                            gCodeSource = createGroovyCodeSource(mExprStr, NAMEPREFIX+getExprIdentifier() + "_gs");
                        }
                        else {
                            gCodeSource = createGroovyCodeSource(mExprStr, "bc4j");
                        }
                          
                        // Parsing runs with the filtering loader as context loader, and finally
                        // restores the old one even when compilation fails.
                        oldLoader = setLoader(getFilteringClassLoader());

                        // The type checked parse only validates; the script used is parsed by the regular shell
                        if (typeChecked) {
                          script = parse(getLibrary(true).getTypeCheckedShell(), gCodeSource);
                        }
                        script = parse(getLibrary(true).getShell(), gCodeSource);
                        // The debugger prepares only scripts compiled for evaluation.
                        Debugger debugger = Debugger.getCurrent();
                        if(forEvaluation && debugger != null) {
                            debugger.prepareScript(script, mExprDef);
                        }
                    } finally {
                        setLoader(oldLoader);
                    }
            } catch (CompilationFailedException cfe) {
              // Groovy compile errors are rethrown as JboException.
              throw new JboException(cfe);
            }
        }
        return script;
    }
   
    /**
     * The class name plus ".groovy" becomes the script name, with the code base "/groovy/shell";
     * for example "bc4j" becomes bc4j.groovy. A checked failure from the privileged action is
     * rethrown as JboException.
     */
    public static GroovyCodeSource createGroovyCodeSource(final String code, final String className) {
      try {
        return AccessController.doPrivileged(new PrivilegedExceptionAction<GroovyCodeSource>() {
          public GroovyCodeSource run() {
              return new GroovyCodeSource(code, className+".groovy", "/groovy/shell");
          }
        }); 
      } catch (PrivilegedActionException pae) {
        throw new JboException(pae.getException());
      } 
    }

    /**
     * Parses with the shell in a privileged block. The counter is increased after parse returns,
     * so failed compiles are not counted.
     */
    private Script parse(final GroovyShell shell, final GroovyCodeSource codeSource) {
      try {
        return AccessController.doPrivileged(
          new PrivilegedExceptionAction<Script>() {
            public Script run() throws CompilationFailedException {
              Script script = shell.parse(codeSource);
              PARSE_COUNTER.increase();
              return script;
            }
        });
      } catch (PrivilegedActionException pae) {
        throw new JboException(pae.getException());
      }
    }

    
    
    public Object evaluate(ExprValueSupplier valSupplier) {
      return evaluate(valSupplier ,true);
    }
    
    /**
     * With diagnostics on, the header is printed unless the text is a single-dot path such as
     * dataProvider.Name. The result is printed only when diag was set to true:
     * dataProvider.Dept.Name prints both, and null text prints the header but leaves diag false,
     * so no result is printed.
     */
    public Object evaluate(ExprValueSupplier valSupplier,boolean useRootBinding) {
      boolean diag = false;
        if (Diagnostic.isOn() && (mExprStr == null ||
            (diag=!(mExprStr.startsWith("dataProvider.") && mExprStr.indexOf('.') == mExprStr.lastIndexOf('.'))))) {
          
            Diagnostic.println("Evaluating Script with name:" + getExprIdentifier() + 
                                                              ", Type : Groovy. Expression:");
            if (mExprStr != null) {
                Diagnostic.println(mExprStr);
            }
        }
        Object retVal = doEvaluate(valSupplier, null, useRootBinding);
        if (diag) {
          Diagnostic.println("Evaluation result:" + retVal);
        }
        return retVal;
    }

    public Object evaluateForRow(Row row) {
      return evaluateForRow(row, null);
    }
    
    /**
     * Rows that already implement ExprValueSupplier are used directly; other rows are wrapped in a
     * RowValueSupplier.
     */
    public Object evaluateForRow(Row row, Map attrNameValues)
    {
      if (row instanceof ExprValueSupplier) {
        return doEvaluate((ExprValueSupplier) row, attrNameValues, true);
      }
      return doEvaluate(new RowValueSupplier(row), attrNameValues, true);
    }

    
    public Object evaluate(ExprValueSupplier valSupplier, Map adfMap)
    {
            return doEvaluate(valSupplier, adfMap, true);
    }

    /**
     * Groovy only. It finds or compiles the script under a compile context built from a root
     * binding, calls the named method with wrapped exceptions, and returns the instance to the
     * pool in finally, even when the call fails.
     */
    public Object invokeMethodForRow(Row row, String methodName, Object[] args) {
      if (mExprStyle != EXPR_STYLE_GROOVY) {
        throw new JboException("Only valid for Groovy scripts");
      }
      ExprValueSupplier valSupplier;
      if (row instanceof ExprValueSupplier) {
        valSupplier = (ExprValueSupplier) row;
      } else {
        valSupplier = new RowValueSupplier(row);
      }
      RootGroovyBinding binding = new RootGroovyBinding(valSupplier, null);
      ExprCompileContext old = setEvaluateCompileContext(binding, null);
      Script script = null;
      try {
        script = findScript(true);
      } finally {
        setCompileContext(old);
      }
      try {
        if (Diagnostic.isOn()) {
          Diagnostic.println("calling script method:"+methodName);
        }
        Object rtn = internalInvokeMethodOnGroovyScript(script, methodName, args, true, binding);
        EXECUTE_COUNTER.increase();
        return rtn;
      } finally  { 
        getLibrary(true).putScript(getCacheKey(), script);
      }   
    }
    
    /**
     * With no parent binding the call gets a root binding. Otherwise it gets a subordinate one
     * whose parent is parentBinding if that is a GlobalGroovyBinding, and null if not.
     */
    public Object internalInvokeMethodOnGroovyScript(Script script, ExprValueSupplier valSupplier, String methodName, Object[] args, Map adfMap, boolean wrapException, Binding parentBinding) {
      GlobalGroovyBinding binding = parentBinding == null ? new RootGroovyBinding(valSupplier, adfMap) :
                                             new SubordinateGroovyBinding(valSupplier, adfMap, 
                                                                  (parentBinding instanceof GlobalGroovyBinding ?
                                                                      (GlobalGroovyBinding)parentBinding : null ));
      return internalInvokeMethodOnGroovyScript(script, methodName, args, wrapException, binding);
      
    }
    
    private Object internalInvokeMethodOnGroovyScript(Script script, String methodName, Object[] args, boolean wrapException, Binding binding) {   
      Object ret = null;
      Binding oldBinding = null;
      try {        
        oldBinding = script.getBinding();
        script.setBinding(binding);
        // Calls the script's internalInvokeMethod dynamically through InvokerHelper, then unwraps
        // an ObjectWrapper result.
        ret = InvokerHelper.invokeMethod(script, "internalInvokeMethod", new Object[] {true, methodName, args});
        ret = ret instanceof ObjectWrapper ? ((ObjectWrapper) ret).unwrapObject() : ret;
      } catch (JboException jex) {
        // need to pass back this exceptions:
        throw jex;
      } catch (Exception e) {
          // if the JboExpression/FunctionExpression evaluation came back with the MME, 
          //in the InvokeHelper.invokeMethod call,  don't bother with logging the MME or errors.
          // Groovy hands it back wrapped in an InvokerInvocationException.
        Throwable unwrapped = e instanceof InvokerInvocationException ? e.getCause() : e;
        if (!wrapException && (unwrapped instanceof MissingMethodException)) {
          throw (MissingMethodException) unwrapped;
        } else if (e instanceof InvokerInvocationException) {
          InvokerInvocationException iie = (InvokerInvocationException) e;
          Throwable cause = iie.getCause();
          if (cause != null) {
           throw new JboException(cause);
          } else {
            throw new JboException(e);
          }
        } else {
          Diagnostic.printStackTrace(e);
          throw new JboException(e);
        }
      } finally {
        // Resources are released before the old binding is restored, because
        // releaseResourcesIfNeeded finds the root binding through script.getBinding().
        releaseResourcesIfNeeded(script);
        script.setBinding(oldBinding);
      }
       return ret;
    }

    private Object internalEvaluateGroovyScript(Script script, Binding binding) {
      Object ret = null;
      Binding oldBinding = null;
      ClassLoader oldLoader = null;
      try {
        oldLoader = setLoader(getFilteringClassLoader());
        oldBinding = script.getBinding();
        ((GlobalGroovyBinding)binding).setScript(script);
        script.setBinding(binding); 
        // An operations expression returns the script object itself without running it. A
        // definition with a CodeSource runs through ScriptHelper.invokeMethod, and anything else
        // runs the script body.
        if (mExprDef != null && mExprDef.isOperationsExpression()) {
          ret = script;
        }
        else if (mExprDef != null && mExprDef.getCodeSource() != null) {
          ret = ScriptHelper.invokeMethod(script, mExprDef);
        } else {
          ret = script.run();
        }
        EXECUTE_COUNTER.increase();
        // When the definition has no return, the result is Boolean.TRUE whatever the script
        // produced.
        if (getExprHasReturn()) {
          ret = ret instanceof ObjectWrapper ? ((ObjectWrapper)ret).unwrapObject() : ret;
        } else {
          ret = Boolean.TRUE;
        }
        
      } catch (Exception e) {
        // For untrusted scripts, the failure is first converted through ExprScriptException. If
        // that yields an ExprScriptException, its script stack is logged in the current locale
        // before rethrowing. If the conversion returns normally, handling falls through to the
        // general path below.
        if (TrustMode.untrusted.equals(getTrustMode())) {
          try {
            ExprScriptException.throwExceptionWithExprDef(e, mExprDef);
          } 
          catch (ExprScriptException ese) {
            ExprEvalScriptLogger logger = new ExprEvalScriptLogger(getTrustMode());
            logger.println(ese.getExprStack(ADFContext.getCurrent().getLocale()));
            throw ese;
          } catch (Exception ex) {
            if (ex instanceof JboException) {
                throw(JboException) ex;
            }
            Diagnostic.printStackTrace(e);
            throw new JboException(ex);
          }
        }
        if (e instanceof JboException) {
          throw (JboException)e;
        }
        Diagnostic.printStackTrace(e);
        throw new JboException(e);
      } finally {
        // Same ordering as the method-invocation path: release through the still-installed
        // binding, then restore the old binding and the loader.
        releaseResourcesIfNeeded(script);
        script.setBinding(oldBinding);
        setLoader(oldLoader);
      }
      return ret;
    }   
    
    /**
     * Only a root binding releases resources, so subordinate bindings leave cleanup to the root
     * run.
     */
    void releaseResourcesIfNeeded(Script script) {
      Binding binding = script.getBinding();
      if (binding instanceof RootGroovyBinding) {
        ((RootGroovyBinding) binding).releaseResources();
      }
    }
    
    /**
     * Skips Groovy for definitions carrying a SourceHint. literal returns the trimmed source as a
     * String, so " 42 " gives "42". attribute reads that attribute from the supplier when it is a
     * Row, mapping null to NULL_VALUE. Any other case returns null, meaning no optimization, and
     * the counter counts only non-null results.
     */
    private Object doOptimizedEvaluate(ExprValueSupplier valSupplier)
    {
      Object rtn = null;
      switch (mExprStyle) {
        case EXPR_STYLE_GROOVY:
          String hintStr = mExprDef != null ? (String) mExprDef.getProperty("SourceHint") : null; 
          if (hintStr == null) {
            break;
          }
          // A hint text that names no SourceHint constant makes Enum.valueOf throw
          // IllegalArgumentException.
          ExprDef.SourceHint hint = Enum.valueOf(ExprDef.SourceHint.class,  hintStr);
          switch (hint) {
            case literal:
                rtn = mExprDef.getExpressionSource().trim();
                break;
            case attribute:
              if (valSupplier instanceof Row) {
                rtn = getRowVal((Row)valSupplier, mExprDef.getExpressionSource().trim());
                if (rtn == null) {
                  rtn = NULL_VALUE;
                }
              }
              break;
            default:
                break;
          }
          break;
        default:
          break;
      }
      if (rtn != null) {
        OPTIMIZED_EXECUTE_COUNTER.increase();
      }
      return rtn;
    }
    
    /**
     * Tries the optimized path first. For Groovy, the compile context covers only findScript, not
     * the run, and the instance goes back to the pool even when the run throws; a null script is
     * reported as Invalid Script. Other styles parse lazily, return null when there is no text,
     * and evaluate against a RowValueSupplier wrapping the supplier.
     */
    Object doEvaluate(ExprValueSupplier valSupplier, Map adfMap,
                                                  boolean useRootBinding) {
        Object ret = doOptimizedEvaluate(valSupplier);
        if (ret != null) {
          return ret == NULL_VALUE ? null : ret;
        }
        switch (mExprStyle) {
          case EXPR_STYLE_GROOVY:
            GlobalGroovyBinding binding = useRootBinding ? new RootGroovyBinding(valSupplier, adfMap) :
                                             new SubordinateGroovyBinding(valSupplier, adfMap, null);
            ExprCompileContext old = setEvaluateCompileContext(binding, null);
            Script script = null;
            try {
              script = findScript(true);
            } finally {
              setCompileContext(old);
            }
            if (script != null) {
              try {
                return internalEvaluateGroovyScript(script, binding);
              } finally { 
                getLibrary(true).putScript(getCacheKey(), script);
              }
            } 
            throw new JboException("Invalid Script");
          default:
            JIParserNode parsedExpr = getParsedExpr();            
            if (parsedExpr == null)
            {
                return null;
            }
            return mParsedExpr.evaluate(createRowValueSupplier(valSupplier));
        }
    }

    /**
     * Two evaluators with null text are equal whatever their style; otherwise both the text and
     * the style must match.
     */
    public boolean equals(Object o)
    {
            if( o instanceof ExprEval)
            {
                ExprEval otherExprEval = (ExprEval)o;
                String thisExprStr = getExprStr();
                String otherExprStr = otherExprEval.getExprStr();
                if(thisExprStr == null)
                {
                    return(otherExprStr == null);
                }
                else
                {
                    return((thisExprStr.equals(otherExprStr)) && (mExprStyle == otherExprEval.getExprStyle()));
                }
            }
        return false;
    }

    /**
     * mExprStyle is a serialized field read before setExprStr, so the right parser is rebuilt for
     * the restored text.
     */
    private void readObject(java.io.ObjectInputStream in)
                 throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        setExprStr(mExprStr, null);
    }

    public static JIValueSupplier createRowValueSupplier(Object row)
    {
        return new RowValueSupplier(row);
    }


    /**
     * Resolution order: __customGroovy__ gives the row; ":name" asks the structure definition for
     * a bind value, so ":DeptId" looks up DeptId. Next comes an attribute by that name, then
     * struct for the structure definition, then source for the row, and finally a map or bean
     * property. An attribute named struct therefore shadows the structure definition, and an empty
     * name throws StringIndexOutOfBoundsException.
     */
    public static Object getRowVal(Row row, String varName)
    {
        Object val = null;
        char ch = varName.charAt(0);
        if (RESERVED_EXPR_KEY_ADFCUSTOMGROOVY.equals(varName)) {
          // if in groovy land then return the wrapped source scoping object:
          val = row;
        }
        else if (ch == ':')
        {
            // Bind variable supplied by the row's structure definition
            StructureDef strDef = row.getStructureDef();
            // A bind-variable name needs a structure definition that implements
            // RowMatchBindValueSupplier; otherwise JIEvalException is thrown.
            if (!(strDef instanceof RowMatchBindValueSupplier))
            {
                throw new JIEvalException(CSMessageBundle.class, "25077", new Object[]{varName, row});
            }
            val = ((RowMatchBindValueSupplier)strDef).getRowMatchBindValue(row, varName.substring(1));
        }
        else
        {
            int indx = row.getAttributeIndexOf(varName);
            if (indx >= 0)
            {
                val = row.getAttribute(indx);
            }
            else
            {
                if (varName.equals("struct"))
                {
                      val = row.getStructureDef();
                }
                else if (EXPR_KEY_ADFSOURCE.equals(varName)) {
                  val = row;
                }                
                else
                {
                      val = JboBeanUtils.getPropertyInMapOrBean(row, varName);
                }
            }
        }
        return val;
    }

    /**
     * Mirrors getRowVal for writing: ":name" sets a bind value, an attribute is set by index, and
     * any other name becomes a map or bean property.
     */
    public static void setRowVal(Row row, String varName, Object val)
    {
        char ch = varName.charAt(0);
        if (ch == ':')
        {
            // Bind variable supplied by the row's structure definition
            StructureDef strDef = row.getStructureDef();
            if (!(strDef instanceof RowMatchBindValueSupplier))
            {
                throw new JIEvalException(CSMessageBundle.class, "25077", new Object[]{varName, row});
            }
            ((RowMatchBindValueSupplier)strDef).setRowMatchBindValue(row, varName.substring(1), val);
        }
        else
        {
            int indx = row.getAttributeIndexOf(varName);
            if (indx >= 0)
            {
                row.setAttribute(indx, val);
            }
            else
            {
                JboBeanUtils.setPropertyInMapOrBean(row, varName, val);
            }
        }
    }

    /**
     * Returns 2 for sum, count or avg on a RowSet and 0 for everything else.
     */
    public static int getMethodKind(Object obj, String methodName)
    {
        if (obj instanceof RowSet)
        {
            if (methodName.equals("sum") ||
                methodName.equals("count") ||
                methodName.equals("avg"))
            {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Evaluates the single argument expression on each row through a new iterator, adding values
     * with JIParserNode ADD. Count is the number of rows and avg is the sum as a double divided by
     * the count. Rows yielding 2, 3 and 7 give sum 12, count 3 and avg 4.0; an empty set gives
     * null sum, count 0 and null avg. All three are stored as _aggval_ variables, and the
     * requested one is returned.
     */
    public static Object getExprMethodVal(Object obj, String methodName, Object[] paramList)
    {
        Object retVal = null;
        if (obj instanceof RowSet)
        {
            RowSet rs = (RowSet)obj;
            String[] aggNames = new String[]{"sum", "count", "avg"};

            // Make sure that it is one of the agg functions allowed
            boolean isScanAgg = false;
            for (int j=0; j < aggNames.length; j++)
            {
                if (methodName.equals(aggNames[j]))
                {
                    isScanAgg = true;
                    break;
                }
            }

            if (isScanAgg)
            {
                if (paramList != null && paramList.length == 1)
                {
                    // Compute it and store the values into the table
                    RowSetIterator iter = null;
                    JIParserNode rowExpr = (JIParserNode)paramList[0];
                    RowValueSupplier valSupp = new RowValueSupplier();
                    Row row;
                    int iCount = 0;
                    Object valSum = null;
                    try
                    {
                        // A separate iterator leaves the row set's own current row untouched, and
                        // it is closed in finally even if an evaluation throws.
                        iter = rs.createRowSetIterator(null);
                        while ((row = iter.next()) != null)
                        {
                            valSupp.setValueSupplier(row);
                            Object rowVal = rowExpr.evaluate(valSupp);

                            if (valSum == null)
                            {
                                valSum = rowVal;
                            }
                            else
                            {
                                valSum = JIParserNode.binaryOperation(valSum, rowVal, JIParserNode.ADD, valSupp);
                            }

                            iCount++;
                        }
                    }
                    finally
                    {
                        if (iter != null)
                        {
                            iter.closeRowSetIterator();
                        }
                    }

                    VariableValueManager varMgr = rs.ensureVariableManager();
                    // We now have values for SUM, COUNT, and AVG
                    Object valCount = new Integer(iCount);
                    Object valAvg = (valSum != null) ?
                         new Double(JIParserNode.convertIntoDouble(valSum)) : null;
                    if (valAvg != null)
                    {
                        valAvg = JIParserNode.binaryOperation(
                                    valAvg, valCount, JIParserNode.DIV, valSupp);
                    }
                    // Store all of these values, and then return the one that was asked for
                    for (int j=0; j < aggNames.length; j++)
                    {
                        String varName = "_aggval_" + aggNames[j];
                        Variable var = varMgr.lookupVariable(varName);
                        Object varVal = null;
                        switch (j)
                        {
                            case 0:
                                varVal = valSum;
                                break;
                            case 1:
                                varVal = valCount;
                                break;
                            case 2:
                                varVal = valAvg;
                                break;
                        }

                        if (var == null)
                        {
                            // A variable is created once with the class of its first stored value,
                            // or Object when that value is null; later values reuse the same
                            // variable.
                            var = new VariableImpl(varName, varVal != null ? varVal.getClass() : Object.class);
                            varMgr.addVariable(var);
                        }
                        varMgr.setVariableValue(var, varVal);
                    }

                    retVal = varMgr.getVariableValue("_aggval_" + methodName);
                    return retVal;
                }
                else
                {
                    // A wrong argument count and any method other than sum, count or avg on a
                    // RowSet, or any call on a non-RowSet, end in JISyntaxError.
                    throw new JISyntaxError("Number of parameter for method " + methodName + " on a RowSet is not 1");
                }
            }
        }
        throw new JISyntaxError("Method " + methodName + " not recognized");
    }

    /**
     * When a debugger is active for the thread, it holds its own library; otherwise the library
     * lives in the application scope.
     */
    private ScriptLibrary lookupLibrary(Debugger debugger) {
      if (debugger != null) {
        return (ScriptLibrary)debugger.getScriptLibrary();
      } else {
        return (ScriptLibrary)ADFContext.getCurrent().getApplicationScope().get(SCRIPT_LIBRARY_NAME);
      }
    }

    /**
     * Double-checked creation under a lock on the library-name constant, storing the new library
     * wherever lookupLibrary looks. With create false the result can be null.
     */
    private ScriptLibrary getLibrary(boolean create) {
      Debugger debugger = Debugger.getCurrent();
      ScriptLibrary library = lookupLibrary(debugger); 
      if (create && library == null) {
        synchronized (SCRIPT_LIBRARY_NAME) {
           library = lookupLibrary(debugger); 
           if (library == null) {
              library = new ScriptLibrary();
            if (debugger != null) {
              debugger.setScriptLibrary(library);
            } else { 
               ADFContext.getCurrent().getApplicationScope().put(SCRIPT_LIBRARY_NAME, library);
            }
          }  
        }
      }
      return library;
    }
   
    /**
     * Keeps the cache key so prune can find the entry after the collector clears the reference.
     */
    class ScriptSoftReference extends SoftReference<Object> {
      final String expr;
      ScriptSoftReference(String e, Object c, ReferenceQueue<Object> q) {
        super(c, q);
        expr = e;
      }
    }
    
    /**
     * mClassLibrary keeps up to the limit of recently used classes and their metaclasses strongly
     * reachable. mSoftLibrary finds classes by key through soft references, and mScriptLibrary
     * pools idle script instances per key in concurrent queues of soft references. The read/write
     * lock guards the maps' structure, and the shells are created lazily under the object's
     * monitor.
     */
    class ScriptLibrary {
       private Map<String, Object[]> mClassLibrary = null; // hard references to most recently used script classes 
       private Map<String, Queue<SoftReference>> mScriptLibrary = null;
       private Map<String, ScriptSoftReference> mSoftLibrary = null; 
       private GroovyShell mShell = null;
       private GroovyShell mTypeCheckedShell = null;
       private ReferenceQueue<Object> mClassRefQ = null;      
       private ReferenceQueue<Object> mScriptRefQ = null;
       private BeanInfo mBaseScriptInfo = null;
       private MetaClass mValueSupplierMetaClass = null;
       private ReentrantReadWriteLock mRWLock =  new ReentrantReadWriteLock();

       ScriptLibrary() {
        mSoftLibrary = new HashMap<String, ScriptSoftReference>();
        String classLibSizeStr = null;
        try {
          classLibSizeStr = System.getProperty(ExprEval.class + ".__scriptClassLibrarySize");
        } catch (Throwable e) {
        }
        // An optional system property sets the hard-entry limit, otherwise 1 << 10 = 1024. The
        // access-ordered LinkedHashMap evicts the least recently used class when a put makes the
        // size 1025, after which that class survives only through its soft reference.
        final int classLibSize = classLibSizeStr != null ? Integer.parseInt(classLibSizeStr) : 1 << 10;
        mClassLibrary = new LinkedHashMap<String, Object[]>(16, .75f, true) {
                           protected boolean removeEldestEntry(Map.Entry e) 
                                {
                                  if (size() > classLibSize)
                                  {
                                      return true;
                                  }
                                  return false;
                                }
                                }; 
        mScriptLibrary = new HashMap<String, Queue<SoftReference>>();
        mClassRefQ = new ReferenceQueue<Object>();
        mScriptRefQ = new ReferenceQueue<Object>();
      }

      // Drops cache entries whose soft references have been cleared
      private void prune() {
        // Cleared class references drop their soft-map entry. Cleared instance references are
        // removed from their key's queue, and a queue found empty is dropped.
        ScriptSoftReference ssr = null;
        while ((ssr = (ScriptSoftReference) mClassRefQ.poll()) != null) {
          try {
            mRWLock.writeLock().lock();
            mSoftLibrary.remove(ssr.expr);
          } finally {
            mRWLock.writeLock().unlock();
          }
        }
        while ((ssr = (ScriptSoftReference) mScriptRefQ.poll()) != null) { 
          Queue scripts = null;
          try {
            mRWLock.readLock().lock();
            scripts = mScriptLibrary.get(ssr.expr);
          } finally {
            mRWLock.readLock().unlock();
          }
          if (scripts != null) {
              scripts.remove(ssr);
              pruneScriptLibrary(scripts, ssr.expr);
          }
        }
      }
      
      /**
       * Drops the key's queue from the map only when a poll finds it empty both before and after
       * taking the write lock.
       */
      private void pruneScriptLibrary(Queue scripts, String expr) {
        // peek by polling
        if (scripts != null && scripts.poll() == null) {
          try { 
            mRWLock.writeLock().lock();
            // Re-check to catch null/add race
            if (scripts.poll() == null) {
                mScriptLibrary.remove(expr);
            }
          } finally { 
            mRWLock.writeLock().unlock();
          }
        }
      }
      
      /**
       * Uses the write lock because a get on an access-ordered LinkedHashMap reorders it. Touching
       * mClassLibrary marks the class as recently used so eviction passes it over.
       */
      Class getScriptClass(String expr) {
        if (expr == null) {
          return null;
        }
        prune();   
        Class c = null;
        try {
          mRWLock.writeLock().lock();
          ScriptSoftReference sr = mSoftLibrary.get(expr);
          c = (Class) (sr == null ? null : sr.get());
          if (c != null) {
            // Tickle hard reference so we don't discard.
            mClassLibrary.get(expr);
          }
        } finally {
          mRWLock.writeLock().unlock();
        }
        return c;
      }

      
      
      /**
       * Stores the class with its metaclass as a hard LRU entry and as a soft reference queued on
       * mClassRefQ. Pooled instances of any earlier class for the key are discarded.
       */
      void setScriptClass(String expr, Class c) {
        if (expr == null) {
          return;
        }            
        prune();
        long size = 0;
        try {
          mRWLock.writeLock().lock();
          mScriptLibrary.remove(expr);
          mClassLibrary.put(expr, new Object[]{c, InvokerHelper.getMetaClass(c)});
          size = mClassLibrary.size();
          mSoftLibrary.put(expr, new ScriptSoftReference(expr, c, mClassRefQ));
        } finally {
          mRWLock.writeLock().unlock();
        }
        // The tracker gets the count of hard entries, read while the lock was held.
        CACHE_SIZE_TRACKER.update(size);
      }

      /**
       * Polls the key's queue, discarding cleared references until a live instance turns up. The
       * instance is removed from the pool, so one caller holds it until putScript; the result is
       * null when none is left.
       */
      Script getScript(String expr) {
        if (expr == null) {
          return null;
        }         
        prune();
        Queue<SoftReference> scripts = null;
        try {
          mRWLock.readLock().lock();
          scripts = mScriptLibrary.get(expr);
        } finally {
          mRWLock.readLock().unlock();
        } 
        Script script = null;
        if (scripts != null) {
          SoftReference<Script> sr = null;
          while ((sr = scripts.poll()) != null) {
            if ((script = sr.get()) != null) {
               break;
            }
          }
        }
        return script;
      }

      /**
       * Accepts only instances of the class currently cached for the key, and getScriptClass also
       * prunes first. An instance whose class was never cached, such as one compiled only for
       * validation, is dropped. The queue is created under the write lock with a re-check, and the
       * soft reference goes on mScriptRefQ so collected instances are pruned later.
       */
      void putScript(String expr, Script script) {
        if (expr == null) {
          return;
        }            
        if (script.getClass() != getScriptClass(expr)) {
          return;
        }
        Queue<SoftReference> scripts = null;
        try {     
          mRWLock.readLock().lock();
          scripts = mScriptLibrary.get(expr);
        } finally {
          mRWLock.readLock().unlock();
        }
        if (scripts == null) {
          try {
            mRWLock.writeLock().lock();
            scripts = mScriptLibrary.get(expr);
            if (scripts == null) {
              scripts = new ConcurrentLinkedQueue<SoftReference>();
              mScriptLibrary.put(expr, scripts);
            }
          } finally {
            mRWLock.writeLock().unlock();
          }
        }
        scripts.offer(new ScriptSoftReference(expr, script, mScriptRefQ));      
      }
      /**
       * The type-checked shell is built once per library and used only for validation compiles.
       */
      synchronized GroovyShell getTypeCheckedShell()
      {
          if (mTypeCheckedShell == null)
          {
              mTypeCheckedShell = createShell(true);
          }
          return mTypeCheckedShell;
      }
      
      synchronized GroovyShell getShell() {
        if (mShell == null) {
          mShell = createShell(false);
        }
        return mShell;
      }
   
      /**
       * Introspects the base script class and stores the result and the binding metaclass in
       * fields. The configuration sets the base class, a star import of the annotation package and
       * debug output when the debug property is "true". The type-checked shell adds the
       * precompile, type-check and TypeChecked transforms with the extension script; the regular
       * shell adds the precompile, scan, timeout, debug and visualize transforms. Any failure is
       * wrapped in JboException.
       */
      private GroovyShell createShell(boolean typeChecked) {
         GroovyShell shell = null;
         try {
           mBaseScriptInfo =  Introspector.getBeanInfo(Class.forName("oracle.jbo.common.BaseScriptGroovy", true, Thread.currentThread().getContextClassLoader()));
           mValueSupplierMetaClass =  InvokerHelper.getMetaClass(SubordinateGroovyBinding.class);
     
            CompilerConfiguration configuration = new CompilerConfiguration(CompilerConfiguration.DEFAULT);
            // Put language plumbing in base class
            configuration.setScriptBaseClass("oracle.jbo.common.BaseScriptGroovy");
            // Add oracle.jbo.script.annotation.* import
            ImportCustomizer importCustomizer = new ImportCustomizer();
            importCustomizer.addStarImports("oracle.jbo.script.annotation");          
            configuration.addCompilationCustomizers(importCustomizer);
            if ("true".equals(PropertyMetadata.ENV_JBO_DEBUG_GROOVY.getProperty(true))) {
              configuration.setDebug(true);
            }

            if (typeChecked) {
                Map params = new HashMap(1);
                params.put("extensions", "oracle/jbo/script/TypeCheckedExtension.groovy");
                configuration
                    .addCompilationCustomizers(new ASTTransformationCustomizer(ExprPrecompile.class),
                                               new ASTTransformationCustomizer(ExprTypeChecked.class),
                                               new ASTTransformationCustomizer(params, TypeChecked.class));
            } else {
                configuration
                        .addCompilationCustomizers(new ASTTransformationCustomizer(ExprPrecompile.class),
                                                   new ASTTransformationCustomizer(ExprScan.class),
                                                   new ASTTransformationCustomizer(ExprTimeout.class),
                                                   new ASTTransformationCustomizer(ExprDebug.class),
                                                   new ASTTransformationCustomizer(ExprVisualize.class));
            }
          
          // The shell's loader is a filtering loader over the context loader current when the
          // shell is created.
          shell = new GroovyShell(getFilteringClassLoader(), new Binding(), configuration);
         } catch (Exception e) {
          throw new JboException(e);
         }
        return shell;
      }
    }
}
