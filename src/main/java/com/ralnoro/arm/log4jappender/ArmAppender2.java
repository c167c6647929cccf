/*
 * Log4j 2 appender plugin that reads log messages beginning with START, STOP, UPDATE, BLOCK,
 * UNBLOCK or DISCARD and turns them into calls on ARM transactions, then passes every event on to
 * the appenders named by its references. The transaction factory is a class loaded by name when
 * the first event arrives. Open transactions are stored in MappedDiagnosticContext under their
 * base64 correlator, and a stack of correlators in the same context marks the innermost open one.
 * STOP, UPDATE, BLOCK, UNBLOCK and DISCARD act on that innermost transaction, and it becomes the
 * parent of the next START. After each command, updateThreadContext writes names, ids, status,
 * correlators and wall-clock timings from the inner SasTransaction into the context, where layouts
 * can read them.
 */
package com.ralnoro.arm.log4jappender;

import com.ralnoro.util.BASE64;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Stack;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.opengroup.arm40.transaction.ArmApplication;
import org.opengroup.arm40.transaction.ArmApplicationDefinition;
import org.opengroup.arm40.transaction.ArmTransaction;
import org.opengroup.arm40.transaction.ArmTransactionDefinition;
import org.opengroup.arm40.transaction.ArmTransactionFactory;

// Set the plugin name should match the appender name in config
@Plugin(name = "ArmAppender", category = "Core", elementType = "appender", printObject = true)
public class ArmAppender2 extends AbstractAppender {

	/**
	 * Stays null until initTranFactory manages to create the agent factory, and append treats null
	 * as "no agent, forward only".
	 */
	private ArmTransactionFactory tranFactory = null;
	private ArmApplicationDefinition appDefinition = null;
	private ArmApplication application = null;
	private ArmTransaction transaction = null;
	private ArmTransactionDefinition tranDefinition = null;
	/**
	 * The application name and group name are read only when the factory is first created, so the
	 * setters change nothing once an event has created it.
	 */
	private String appName = "SAS";
	private String groupName = "SAS-GROUP";
	private String agentTransactionFactory = "com.ralnoro.arm.agent.ArmTransactionFactoryImpl";
	/**
	 * Context key of the correlator stack; with the current thread id appended it also forms the
	 * marker key that NDCPeek checks.
	 */
	private static final String log4jappender_NDC="log4jappender_NDC";

	public static final String ARM_AppID                    ="ARM.AppID";
	public static final String ARM_AppName                  ="ARM.AppName";
	public static final String ARM_GroupName                ="ARM.GroupName";
	public static final String ARM_CurrentCorrelator        ="ARM.CurrentCorrelator";
	public static final String ARM_ParentCorrelator         ="ARM.ParentCorrelator";
	public static final String ARM_System_CPU_Time          ="ARM.System_CPU_Time";
	public static final String ARM_TranName                 ="ARM.TranName";
	public static final String ARM_TranState                ="ARM.TranState";
	public static final String ARM_TranId                   ="ARM.TranId";
	public static final String ARM_TranStatus               ="ARM.TranStatus";
	public static final String ARM_TimeStamp                ="ARM.TimeStamp";
	public static final String ARM_TranStart_Time           ="ARM.TranStart.Time";
	public static final String ARM_TranStart_System_CPU_Time="ARM.TranStart.System_CPU_Time";
	public static final String ARM_TranStart_User_CPU_Time  ="ARM.TranStart.User_CPU_Time";
	public static final String ARM_TranStop_Time            ="ARM.TranStop.Time";
	public static final String ARM_TranStop_System_CPU_Time ="ARM.TranStop.System_CPU_Time";
	public static final String ARM_TranStop_User_CPU_Time   ="ARM.TranStop.User_CPU_Time";
	public static final String ARM_TranBlocked_Time         ="ARM.TranBlocked.Time";
	public static final String ARM_TranBlocked_System_CPU_Time="ARM.TranBlocked.System_CPU_Time";
	public static final String ARM_TranBlocked_User_CPU_Time ="ARM.TranBlocked.User_CPU_Time";
	public static final String ARM_TranBlockHandle           ="ARM.TranBlockHandle";
	public static final String ARM_TranResp_Time            ="ARM.TranResp.Time";
	public static final String ARM_TranResp_System_CPU_Time ="ARM.TranResp.System_CPU_Time";
	public static final String ARM_TranResp_User_CPU_Time   ="ARM.TranResp.User_CPU_Time";
	public static final String ARM_User_CPU_Time            ="ARM.User_CPU_Time";
	
	/**
	 * These uppercase prefixes are matched against the uppercased message, so "start Login" also
	 * matches; they are passed on as the state values written to the context.
	 */
	public static final String ARM_TranStart                ="START";
	public static final String ARM_TranStop                 ="STOP";
	public static final String ARM_TranBlock                ="BLOCK";
	public static final String ARM_TranDiscard              ="DISCARD";
	public static final String ARM_TranUnblock              ="UNBLOCK";
	public static final String ARM_TranUpdate               ="UPDATE";
	public static final String ARM_TranCorrelator           ="CORRELATOR";
	/**
	 * Context key holding the correlator of the innermost open transaction after each command, or
	 * "" once the stack is empty.
	 */
	public static final String SAS_CurrentCorrelator        ="ARM.InternalCorrelator";
	/**
	 * Names of the appenders that callAllAppenders forwards each event to, looked up in config at
	 * forwarding time.
	 */
	private final AppenderRef[] appenderRefs;
	private final Configuration config;

	protected ArmAppender2(String name, Filter filter,
			Layout<? extends Serializable> layout, boolean ignoreExceptions,
			Property[] properties,Configuration config, AppenderRef[] appenderRefs) {
		super(name, filter, layout, ignoreExceptions, properties);
		this.appenderRefs=appenderRefs;
		this.config=config;
	}

	@Override
	public void append(LogEvent event) {
		// The lock makes sure only one thread creates the factory; if creation fails, the next
		// event tries again.
		synchronized (this) {
			if (tranFactory == null) {
				initTranFactory();
			}
		}
		// Without an agent no command can be run; the event is still forwarded.
		if (tranFactory == null) {
			callAllAppenders(event);
			return;
		}
		// Commands are matched on the formatted text, so a message with parameters is checked
		// after substitution.
		String message = event.getMessage().getFormattedMessage();

		String messUpper = message.toUpperCase();
		// Only the prefix is checked, so "STOP Login successful" goes to stopTransaction, and a
		// message matching no prefix is just forwarded.
		if (messUpper.startsWith(ARM_TranStart)) {
			startTransaction(message);
		} else if (messUpper.startsWith(ARM_TranStop)) {
			stopTransaction(message);
		} else if (messUpper.startsWith(ARM_TranUpdate)) {
			updateTransaction(message);
		} else if (messUpper.startsWith(ARM_TranBlock)) {
			blockTransaction(message);
		} else if (messUpper.startsWith(ARM_TranUnblock)) {
			unblockTransaction(message);
		} else if (messUpper.startsWith(ARM_TranDiscard)) {
			discardTransaction(message);
		}
		// Forwarding happens after the command, so the forwarded event goes out once the context
		// has been updated for this command.
		callAllAppenders(event);
	}

	/**
	 * The framework will create the appender by calling this factory method via
	 * reflection
	 */
	@PluginFactory
	public static ArmAppender2 createAppender(@PluginAttribute("name") String name,
	 @PluginElement("Layout") Layout<? extends Serializable> layout,
	 @PluginElement("Filter") final Filter filter,
	 @PluginAttribute("ignoreExceptions") boolean ignoreExceptions,
	 @PluginElement("Properties") Property[] properties,
	 @PluginConfiguration Configuration config,
	 @PluginElement("AppenderRef") AppenderRef[] appenderRefs)
	{
		// With no Layout element in the configuration, the default PatternLayout is used.
		if(layout == null) {
			layout = PatternLayout.createDefaultLayout();
		}
		return new ArmAppender2(name, filter, layout, ignoreExceptions, properties, config, appenderRefs);
	  }

	/**
	 * Loads the factory class named by agentTransactionFactory and creates it with its no-argument
	 * constructor. If the class is missing or cannot be created, it prints the stack trace and
	 * tranFactory stays null. On success it builds the application definition and the application
	 * that every later transaction definition and transaction is created under.
	 */
	private void initTranFactory() {
		Class tranFactoryClass = null;
		try {
			tranFactoryClass = Class.forName(getAgentTransactionFactory());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return;
		}
		try {
			tranFactory = (ArmTransactionFactory) tranFactoryClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// If instantiation failed above, the factory stays null and is tried again on the next event.
		if (tranFactory == null)
			return;
		appDefinition = tranFactory.newArmApplicationDefinition(getAppName(), null, null);
		application = tranFactory.newArmApplication(appDefinition, getGroupName(), null, null);
	}

	public String getAgentTransactionFactory() {
		return agentTransactionFactory;
	}

	public void setAgentTransactionFactory (String factory) {
		agentTransactionFactory = factory;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String name) {
		appName = name;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String name) {
		groupName = name;
	}

	/**
	 * Closing only stops the appender through the lifecycle method it inherits.
	 */
	public void close() {
		this.stop();
	}

	public boolean requiresLayout() {
		return true;
	}

	/**
	 * Maps 0 to GOOD, 1 to ABORT and 2 to FAILED; any other value, including the 3 that
	 * stopTransaction uses for an unrecognised status word, gives UNKNOWN.
	 */
	private static String armStatusString(int status) {
		String retVal = "UNKNOWN";
		if (status == 0) {
			retVal = "GOOD";
		} else if (status == 1) {
			retVal = "ABORT";
		} else if (status == 2) {
			retVal = "FAILED";
		}
		return retVal;
	}

	/**
	 * Writes a snapshot of the transaction into the context after a command: application and
	 * transaction names, ids, state, status, the base64 current and parent correlators, and the
	 * timings from updateSASTransaction. On START it also stores the transaction under its
	 * correlator and pushes the correlator. On STOP or DISCARD it removes the transaction, pops
	 * the stack and points SAS_CurrentCorrelator at the new top.
	 */
	public void updateThreadContext(String state,
			ArmTransaction transaction) {

		String currentID = null;
		SasTransaction stt = null;
		long responseTime = 0;
		long currentTime = 0;
		long startTime = 0;
		long stopTime = 0;
		long blockedTime = 0;

		byte[] currentCorrelatorBytes = null;
		byte[] parentCorrelatorBytes  = null;
		String currentCorrelator = null;
		String parentCorrelator = null;

		// The correlators are base64-encoded so they can be used as string keys; the same encoding
		// is used when startTransaction looks up a parent.
		currentCorrelatorBytes = transaction.getCorrelator().getBytes();
		currentCorrelator = new String(BASE64.encode(currentCorrelatorBytes));
		currentID = new String(transaction.getDefinition().getID().getBytes());
		parentCorrelatorBytes = transaction.getParentCorrelator().getBytes();
		parentCorrelator = new String(BASE64.encode(parentCorrelatorBytes));

		MappedDiagnosticContext.put(ARM_AppName,   transaction.getApplication().getDefinition().getName());
		MappedDiagnosticContext.put(ARM_AppID,     transaction.getApplication().getDefinition().getID());
		MappedDiagnosticContext.put(ARM_GroupName, transaction.getApplication().getGroup());

		MappedDiagnosticContext.put(ARM_TranName, transaction.getDefinition().getName());
		MappedDiagnosticContext.put(ARM_TranState, state);
		MappedDiagnosticContext.put(ARM_TranId, currentID);

		// The timing state must be updated before the values below are read, because it moves the
		// stop or block dates for this state.
		stt = updateSASTransaction(currentCorrelator, state);

		MappedDiagnosticContext.put(ARM_CurrentCorrelator, currentCorrelator);
		MappedDiagnosticContext.put(SAS_CurrentCorrelator, currentCorrelator);
		MappedDiagnosticContext.put(ARM_ParentCorrelator, parentCorrelator);
		MappedDiagnosticContext.put(ARM_TranStatus, armStatusString(transaction.getStatus()));

		responseTime = stt.responseTime();
		MappedDiagnosticContext.put(ARM_TranResp_Time, String.valueOf(responseTime));
		// User CPU
		MappedDiagnosticContext.put(ARM_TranResp_User_CPU_Time, String.valueOf(responseTime));
		MappedDiagnosticContext.put(ARM_TranResp_System_CPU_Time, String.valueOf(0));

		currentTime = stt.currentTime();
		MappedDiagnosticContext.put(ARM_TimeStamp, String.valueOf(currentTime));
		// currentTime is milliseconds from the transaction start to now; for example, a start at
		// 1000 read at 4500 gives 3500.
		MappedDiagnosticContext.put(ARM_User_CPU_Time, String.valueOf(currentTime));
		MappedDiagnosticContext.put(ARM_System_CPU_Time, String.valueOf(0));
		// start
		startTime = stt.getStart();
		MappedDiagnosticContext.put(ARM_TranStart_Time, String.valueOf(startTime));
		// User CPU
		MappedDiagnosticContext.put(ARM_TranStart_User_CPU_Time, String.valueOf(startTime));
		// System CPU
		MappedDiagnosticContext.put(ARM_TranStart_System_CPU_Time, String.valueOf(0));
		// stop
		stopTime = stt.getStop();
		MappedDiagnosticContext.put(ARM_TranStop_Time, String.valueOf(stopTime));
		// User CPU
		MappedDiagnosticContext.put(ARM_TranStop_User_CPU_Time, String.valueOf(stopTime));
		// System CPU
		MappedDiagnosticContext.put(ARM_TranStop_System_CPU_Time, String.valueOf(0));
		// blocked
		blockedTime = stt.blockedTime();
		MappedDiagnosticContext.put(ARM_TranBlocked_Time, String.valueOf(blockedTime));
		// User CPU
		MappedDiagnosticContext.put(ARM_TranBlocked_User_CPU_Time, String.valueOf(blockedTime));
		// System CPU
		MappedDiagnosticContext.put(ARM_TranBlocked_System_CPU_Time, String.valueOf(0));

		// Set the Correlator to the current correlator
		if (state.equals(ARM_TranStart)) {
			MappedDiagnosticContext.put(currentCorrelator, transaction);
			NDCPush(currentCorrelator);
		} else if (state.equals(ARM_TranStop) || state.equals(ARM_TranDiscard) ) {
			MappedDiagnosticContext.remove(currentCorrelator);
			NDCPop();
			// After the pop, NDCPeek returns the enclosing correlator, or "" if none is open, so
			// SAS_CurrentCorrelator follows the nesting back out.
			MappedDiagnosticContext.put(SAS_CurrentCorrelator, NDCPeek());
		}

	}
	
	/**
	 * Takes the stack from the context, creating one if absent, pushes the value and stores the
	 * stack back.
	 */
	private void NDCPush(Object object) {
		Stack NDC = (Stack) MappedDiagnosticContext.get(log4jappender_NDC);
		if (NDC == null) {
			NDC = new Stack();
		}
		NDC.push(object);
		MappedDiagnosticContext.put(log4jappender_NDC, NDC);
	}
	
	/**
	 * Returns the top correlator, or "" for an empty stack. If the marker key for the current
	 * thread id is not in the context yet, any existing stack is dropped and a new empty one is
	 * stored along with the marker. The first peek for a thread therefore starts from an empty
	 * stack, and every command method peeks before anything is pushed.
	 */
	private Object NDCPeek() {
		Stack NDC = (Stack) MappedDiagnosticContext.get(log4jappender_NDC);
		
		String NDC_LOCAL_VALUE  = log4jappender_NDC+Thread.currentThread().getId();
		String NDC_LOCAL        = (String)MappedDiagnosticContext.get(NDC_LOCAL_VALUE); 
		
		if (NDC_LOCAL == null) {
			if (NDC != null) {
				MappedDiagnosticContext.remove(log4jappender_NDC);
			}
			NDC = new Stack();
			MappedDiagnosticContext.put(log4jappender_NDC, NDC);
			MappedDiagnosticContext.put(NDC_LOCAL_VALUE, NDC_LOCAL_VALUE);
		}
		
		return ( NDC.empty() ? ""  : NDC.peek() );
	}

	/**
	 * Popping an empty or absent stack returns "" instead of throwing, and the stack is stored
	 * back.
	 */
	private Object NDCPop() {
		Stack NDC = null;
		Object object = null;
		NDC=(Stack) MappedDiagnosticContext.get(log4jappender_NDC);
		if ( NDC == null) {
			NDC = new Stack();
		}
		object = NDC.empty() ?  ""  : NDC.pop();
		MappedDiagnosticContext.put(log4jappender_NDC, NDC);
		return object;
	}
	
	/**
	 * Timing state is kept in the context under "<correlator>_SASTRAN". The first call for a
	 * correlator creates it, which sets all four dates to now. Later calls record the block start,
	 * the block end with a new stop time, or a new stop time, depending on the state.
	 */
	private SasTransaction updateSASTransaction(String name, String state) {
		// Example: correlator "abc=" uses the key "abc=_SASTRAN".
		String sasTran = name + "_SASTRAN";
		SasTransaction stt =  (SasTransaction) MappedDiagnosticContext.get(sasTran);
		if (stt == null) {
			stt = new SasTransaction();
		} else if (state.equals(ARM_TranBlock)) {
			stt.block();
		} else if (state.equals(ARM_TranUnblock)) {
			// we unblock the transaction
			stt.unBlock();
		} else {
			stt.update();
		}
		// Storing the object back keeps the context entry in place even when the object was
		// already there.
		MappedDiagnosticContext.put(sasTran, stt);
		return stt;
	}

	/**
	 * The transaction name is the text after the first space: "START Login" gives "Login". With no
	 * space, indexOf gives -1, so the name is the whole message.
	 */
	private void startTransaction(String message) {
		ArmTransactionDefinition tranDefinition = null;
		ArmTransaction transaction = null;
		ArmTransaction parentTran = null;
		String currentCorrelator = null;
		String parentCorrelator  = null;

		int startName     = message.indexOf( " " ) + 1;
		String transactionName = message.substring(startName, message.length());

		tranDefinition = tranFactory.newArmTransactionDefinition(appDefinition,	transactionName, null, null);
		transaction = tranFactory.newArmTransaction(application, tranDefinition);

		// The innermost open correlator becomes the parent; if the context holds a transaction
		// under it, the parent is re-encoded from that transaction's own correlator.
		currentCorrelator = (String) NDCPeek();
		parentTran = (ArmTransaction)
		MappedDiagnosticContext.get(currentCorrelator);
		if (parentTran != null) {
			currentCorrelator = new String(BASE64.encode(parentTran.getCorrelator().getBytes()));
		}
		// When no transaction is open on the stack, the ARM.ParentCorrelator value from the
		// context is used instead, which may be null, and then the transaction starts without a
		// parent.
		if (!("".equals(currentCorrelator))) {
			parentCorrelator = currentCorrelator;
		} else {
			parentCorrelator = (String) MappedDiagnosticContext.get(ARM_ParentCorrelator);
		}

		transaction.start((parentCorrelator == null ? null : BASE64.decode(parentCorrelator)));
		updateThreadContext(ARM_TranStart, transaction);
	}

	private void stopTransaction(String message) {
		// Example: "STOP Login successful" gives startName 5 and startStatus 11, so the status
		// word is "successful" and tranStatus 0. "STOP successful" has no second space, so
		// startStatus is 0, the whole message is compared, and the status stays 3.
		int startName    = message.indexOf(" ") + 1;
		int startStatus  = message.indexOf(" ", startName)+ 1;
		int tranStatus   = 3;
		String tranStatusString = message.substring(startStatus);
		String currentCorrelator = null;
		ArmTransaction transaction = null;

		if (tranStatusString.equalsIgnoreCase("successful"))
			tranStatus = 0;
		else
			if (tranStatusString.equalsIgnoreCase("aborted"))
				tranStatus = 1;
			else
				if (tranStatusString.equalsIgnoreCase("failed"))
					tranStatus = 2;

		currentCorrelator = (String) NDCPeek();
		transaction = (ArmTransaction)
		MappedDiagnosticContext.get(currentCorrelator);
		// A STOP with no open transaction on this stack is ignored, so the stack is not popped.
		if (transaction == null)
			return;
		transaction.stop(tranStatus);
		updateThreadContext(ARM_TranStop, transaction);
	}

	/**
	 * The message text is not used; UPDATE always acts on the innermost open transaction.
	 */
	private void updateTransaction(String message) {
		String currentCorrelator = null;
		ArmTransaction transaction = null;

		currentCorrelator = (String) NDCPeek();
		transaction = (ArmTransaction) MappedDiagnosticContext.get(currentCorrelator);
		if (transaction == null)
			return;
		transaction.update();
		updateThreadContext(ARM_TranUpdate, transaction);

	}
	private void blockTransaction(String message) {
		String currentCorrelator = null;
		ArmTransaction transaction = null;
		long blockHandle = 0;

		currentCorrelator = (String) NDCPeek();
		transaction = (ArmTransaction) MappedDiagnosticContext.get(currentCorrelator);
		if (transaction == null)
			return;
		// The handle returned by blocked() is kept in the context under a single key, so
		// unblockTransaction can pass it back; one key means one pending block.
		blockHandle = transaction.blocked();
		MappedDiagnosticContext.put(ARM_TranBlockHandle, blockHandle);
		updateThreadContext(ARM_TranBlock, transaction);
	}

	private void unblockTransaction(String message) {
		String currentCorrelator = null;
		ArmTransaction transaction = null;

		currentCorrelator = (String) NDCPeek();
		transaction = (ArmTransaction) MappedDiagnosticContext.get(currentCorrelator);
		// With no transaction open, or no block to end, there is nothing to unblock.
		if (transaction == null || MappedDiagnosticContext.get(ARM_TranBlockHandle) == null)
			return;
		// The stored handle is cast back to Long, and the key is removed afterwards, so a second
		// UNBLOCK finds no handle and returns early.
		transaction.unblocked((Long) MappedDiagnosticContext.get(ARM_TranBlockHandle));
		MappedDiagnosticContext.remove(ARM_TranBlockHandle);
		updateThreadContext(ARM_TranUnblock, transaction);
	}

	private void discardTransaction(String message) {
		String currentCorrelator = null;
		ArmTransaction transaction = null;

		currentCorrelator = (String) NDCPeek();
		transaction = (ArmTransaction) MappedDiagnosticContext.get(currentCorrelator);
		if (transaction == null)
			return;
		// reset() discards the transaction; updateThreadContext then removes it and pops the stack
		// the same way STOP does.
		transaction.reset();
		updateThreadContext(ARM_TranDiscard, transaction);
	}
	
	
	// implement the things below to allow call to all appender references
	public void addAppender(Appender newAppender) {
		if (newAppender == null) {
			return;
		}
		// Adds the appender to the whole configuration, not to any logger or to appenderRefs, so
		// callAllAppenders does not forward to it unless a reference names it.
		config.addAppender(newAppender);
	}

	/**
	 * Covers every appender in the configuration, not only the ones this appender forwards to.
	 */
	public Enumeration getAllAppenders() {
	  Map<String, Appender> appenders = config.getAppenders();
	  return Collections.enumeration(appenders.values());
	}

	public Appender getAppender(String name) {
	  Map<String, Appender>appenders = config.getAppenders();
	  if(appenders.containsKey(name)){
		  return appenders.get(name);
	  }
	  return null;
	}

	/**
	 * Compares by value against all appenders in the configuration.
	 */
	public boolean isAttached(Appender appender) {
	  Map<String, Appender>appenders = config.getAppenders();
	  if(appenders.containsValue(appender)){
		  return true;
	  }
		    return false;
	}

	/**
	 * Detaches every appender from every logger configuration, then updateLoggers makes the
	 * loggers use the changed configuration. The appenders stay registered in the configuration
	 * itself.
	 */
	public void removeAllAppenders() {
		Map<String,LoggerConfig>loggerConfigs = config.getLoggers();
	    LoggerContext lc = config.getLoggerContext();
	    Map<String, Appender>appenders;
	    for(LoggerConfig lConfig : loggerConfigs.values()) {
	      appenders =	lConfig.getAppenders();
	      for(Appender appender :appenders.values()) {
	        lConfig.removeAppender(appender.getName());
	      }
	    }
	    lc.updateLoggers();
	}

	/**
	 * Detaches the appender only from the logger configurations that contain it, then refreshes
	 * the loggers; a null argument changes nothing.
	 */
	public void removeAppender(Appender appender) {
		if (appender == null)
			return;
	    Map<String,LoggerConfig>loggerConfigs = config.getLoggers();
	    LoggerContext lc = config.getLoggerContext();
	    for(LoggerConfig lConfig : loggerConfigs.values()) {
	    Map<String, Appender>appenders =	lConfig.getAppenders();
	    if (appenders.containsValue(appender))
	        lConfig.removeAppender(appender.getName());
	    }

	    lc.updateLoggers();
	}
	

    /**
     * Forwards the event to each referenced appender in order and silently skips names the
     * configuration does not know. The return value is the number of references, found or not.
     */
    public int callAllAppenders(LogEvent event) {
        for(AppenderRef appenderRef : appenderRefs){
        	final String name = appenderRef.getRef();
        	Appender appender = config.getAppender(name);
        	if (appender != null)
        		appender.append(event);
        }

        return appenderRefs.length;
      }
    /**
     * Looks the appender up by name and detaches it by that name from every logger configuration
     * that holds it, then refreshes the loggers.
     */
    public void removeAppender(String name) {
    	if (name == null)
    		return;

		Appender app = config.getAppender(name);
	    Map<String,LoggerConfig>loggerConfigs = config.getLoggers();
	    LoggerContext lc = config.getLoggerContext();
	    for(LoggerConfig lConfig : loggerConfigs.values()) {
	      Map<String, Appender>appenders =	lConfig.getAppenders();
	      if (appenders.containsValue(app))
	        lConfig.removeAppender(name);
	    }
	    lc.updateLoggers();
    }

	/**
	 * Wall-clock timing of one transaction kept as four dates: start, stop, block start and block
	 * end. All four begin equal, so blocked time is 0 until a block is ended. Only the last block
	 * is recorded, because block() sets both block dates to now and unBlock() moves only the block
	 * end.
	 */
	private class SasTransaction {

		private Date startDate;
		private Date stopDate;
		private Date startBlockDate;
		private Date stopBlockDate;

		private SasTransaction() {
			start();
		}

		private final void start() {
			startDate      = new Date();
			stopDate       = startDate;
			startBlockDate = startDate;
			stopBlockDate  = startDate;
		}

		public void block() {
			startBlockDate = stopBlockDate = new Date();
		}

		/**
		 * Ending a block also moves the stop date, so the response time includes the time up to
		 * the unblock.
		 */
		public void unBlock() {
			stopDate = stopBlockDate = new Date();
		}

		public void update() {
			stopDate = new Date();
		}

		/**
		 * Elapsed time minus the last blocked span. Example: start 1000, stop 5000, block 2000 to
		 * 3000 gives 4000 - 1000 = 3000.
		 */
		public long responseTime() {
			long elapsedTime = getStop() - getStart();
			long blockedTime = getBlockStop() - getBlockStart();
			return elapsedTime - blockedTime;
		}

		public long currentTime() {
			Date currentDate = new Date();
			long elapsedTime = currentDate.getTime() - getStart();
			return elapsedTime;
		}

		public long blockedTime() {
			return getBlockStop() - getBlockStart();
		}

		public long getStart() {
			return startDate.getTime();
		}

		public long getStop() {
			return stopDate.getTime();
		}

		public long getBlockStart() {
			return startBlockDate.getTime();
		}

		public long getBlockStop() {
			return stopBlockDate.getTime();
		}
	}
}
