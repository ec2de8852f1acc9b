/*
 * Runs the life cycle of one service on the local server. A start marks the service STARTING,
 * gives it a unique name and registers it with the LocalServer singleton. It then creates the
 * service at once if the server is initialized, waits for initialization if the server is not
 * ready, or fails with the server's initialization error. createService posts to the server's
 * createService admin URL and hands the parsed ProcessInfo to CreateResponseHandler, which either
 * stores the URL and endpoints and sets STARTED, or stores an error and sets STARTFAILED. A stop
 * posts to deleteService, unregisters the service and fires the stop event, and the start and stop
 * listeners are chained through LocalServiceEventMulticaster.
 */
package com.esri.client.local;

import com.esri.core.internal.io.handler.JsonRequestHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;

/**
 * Base for a service hosted by the local server. Status goes NONE, then STARTING, then STARTED or
 * STARTFAILED; a stop is STOPPING while it runs and always ends in STOPPED.
 */
public abstract class LocalService {
	
	/**
	 * Turns the create reply into the service's state: a null or empty ProcessInfo and a reported
	 * error each fail the start. Otherwise the URL is the server address joined directly, with
	 * nothing between, to the endpoint for _serviceType, and all endpoints are kept. STARTED is
	 * set last, after the URL and endpoints are stored.
	 */
	class CreateResponseHandler implements ServiceCreatedHandler {
		@Override
		public void handleResponse(ProcessInfo processInfo) {
			if ( processInfo==null || processInfo.isEmpty() ) {
				failStart("No response... is server running?");
			}
			else if (processInfo.isErrorReported()) {
				failStart(processInfo.getError());		
			} else {
				LocalServer server = LocalServer.getInstance();
				setUrl(String.format("%s%s", server.getServerAddress(), processInfo.getEndpoint(_serviceType)));
				endpoints = processInfo.getEndpoints();
				setStatus(LocalServiceStatus.STARTED);
			}
		}
	}
	
	/**
	 * Holds one create request and its handler, and runs createService with them on whichever
	 * thread executes it.
	 */
	class CreateServiceTask implements Runnable {
		
		private CreateServiceInfo info;
		private ServiceCreatedHandler handler;
		
		public CreateServiceTask(CreateServiceInfo info, ServiceCreatedHandler handler) {
			this.info = info;
			this.handler = handler;				
		}

		@Override
		public void run() {
			createService(info, handler);
		}
	}
	
	/**
	 * Starts creation once the server reports it is initialized. It removes itself first, so each
	 * listener triggers one create at most, and it ignores a shutdown.
	 */
	class ServerInitListener implements ServerLifetimeListener {
		@Override
		public void serverLifetimeInitialized(ServerLifetimeEvent e) {
			LocalServer server = LocalServer.getInstance();
			server.removeServerLifetimeListener(this);						
			startCreate(new CreateResponseHandler());			
		}

		@Override
		public void serverLifetimeShutdown(ServerLifetimeEvent e) {
		}
	}
	
	/**
	 * Stop sequence shared by stop and stopAsync. deleteService catches its own exceptions, so
	 * completeStop is reached even when the delete request fails, and completeStop(null) clears
	 * any earlier error.
	 */
	class StopServiceTask implements Runnable {
		@Override
		public void run() {
			setStatus(LocalServiceStatus.STOPPING);
			deleteService(getServiceName());
			completeStop(null);
		}
	}

	protected static final String CREATE_SERVICE_NAME = "name";
	protected static final String CREATE_SERVICE_FILE_PATH = "filePath";
	protected static final String CREATE_SERVICE_TYPE = "type";

	/**
	 * Current life-cycle state, set to NONE by the instance initializer below.
	 */
	private LocalServiceStatus status;
	private LocalServiceStartCompleteListener startCompleteListener;
	private LocalServiceStopCompleteListener stopCompleteListener;
	/**
	 * Endpoints reported by the server for the created service, and null until a create succeeds.
	 */
	private Map<String,String> endpoints;
	/**
	 * Last failure text. It is cleared when a start begins and on a normal stop, and set by
	 * failStart or by a server-reported process exit.
	 */
	private String error;
	private String serviceName;
	private String baseServiceName;
	private String servicePath;
    private String url;
    /**
     * Key used to pick this service's endpoint out of the create reply.
     */
    protected String _serviceType;

	{
		status=LocalServiceStatus.NONE; 
		error = null;
		endpoints = null;
		serviceName = null;
		servicePath = null;
		_serviceType = null;
	}
	
    private void setUrl(String url) {
    	this.url = url;
    }
    
    protected String getUrl() {
        return url;
    }
    
    public String getError() {
    	return error;
    }
    
    public Map<String,String> getEndpoints() {
    	return endpoints;
    }
    
    protected void setError(String error) {
    	this.error = error;
    }

	public LocalServiceStatus getStatus() {
		return status;
	}
	
	public void setStatus(LocalServiceStatus status) {
		this.status = status;
	}
   
	/**
	 * For example, a started service gives Local Service (status=STARTED).
	 */
	public String getDescription() {
		return "Local Service (status=" + getStatus() + ")";
	}

	public abstract void startAsync();
	
	public abstract LocalServiceStatus start();
		
	/**
	 * Each call starts a new thread for the stop sequence and returns at once, without checking
	 * the current state first.
	 */
	public void stopAsync() {
		new Thread(new StopServiceTask()).start();
	}
	
	/**
	 * Runs the stop sequence on the caller's thread, so the returned status is the one
	 * completeStop left.
	 */
	public LocalServiceStatus stop() {		
		new StopServiceTask().run();
		return getStatus();
	}

	/**
	 * A service in NONE, STARTFAILED or STOPPED counts as idle and may be started.
	 */
	boolean isActive() {
		return status==LocalServiceStatus.STARTED || status==LocalServiceStatus.STARTING || status==LocalServiceStatus.STOPPING;
	}
	
	/**
	 * Each add and remove replaces the listener chain while holding this object's lock.
	 */
	public synchronized void addLocalServiceStartCompleteListener(LocalServiceStartCompleteListener l) {
		// The late notice carries SERVERMESSAGE_LAST, whose value equals
		// LOCALSERVICESTARTCOMPLETE, so a listener sees the same id either way.
		if ( getStatus()==LocalServiceStatus.STARTED || getStatus()==LocalServiceStatus.STARTFAILED ) {
			// start already finished: notify the new listener right away
			l.localServiceStartComplete(new LocalServiceStartCompleteEvent(this,LocalServiceStartCompleteEvent.SERVERMESSAGE_LAST));
		}
		// The listener is added even after a late notice, so it also hears any later start of this
		// service.
		startCompleteListener = LocalServiceEventMulticaster.add(startCompleteListener, l);
	}
	
	public synchronized void removeLocalServiceStartCompleteListener(LocalServiceStartCompleteListener l) {
		startCompleteListener = LocalServiceEventMulticaster.remove(startCompleteListener, l);
	}	

	public synchronized void addLocalServiceStopCompleteListener(LocalServiceStopCompleteListener l) {
		stopCompleteListener = LocalServiceEventMulticaster.add(stopCompleteListener, l);
	}
	
	public synchronized void removeLocalServiceStopCompleteListener(LocalServiceStopCompleteListener l) {
		stopCompleteListener = LocalServiceEventMulticaster.remove(stopCompleteListener, l);
	}	

    /**
     * Posts args as the request body, using the platform default charset, and returns a parser
     * already moved to the first token of the JSON reply. A failure is printed and gives null, or
     * a parser with no token read if the failure came on that last step.
     */
    protected JsonParser sendRequest(URL url, String args) {
    	JsonParser parser = null;        
        try {  
            URLConnection conn = url.openConnection();
            // Output must be enabled before getOutputStream, and for an HTTP URL, writing a body
            // turns the request into a POST.
            conn.setDoOutput(true);
            
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(args);
            // Closing the writer sends the whole body before the reply is read.
            writer.close();
         
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            parser = (new JsonFactory()).createJsonParser(br);
            parser.nextToken();

        }  
        catch(Exception e) {
           e.printStackTrace();
        }
        return parser;  
    }
	
    /**
     * Notifies the whole chain with the normal completion id, and does nothing when no listener is
     * registered.
     */
    protected void fireLocalServiceStartCompleteEvent() {
        if (startCompleteListener != null) {
	    	LocalServiceStartCompleteEvent event = new LocalServiceStartCompleteEvent(this, LocalServiceStartCompleteEvent.LOCALSERVICESTARTCOMPLETE);
	    	startCompleteListener.localServiceStartComplete(event);
        }
    }

    private void fireLocalServiceStopCompleteEvent() {
        if (stopCompleteListener != null) {
	    	LocalServiceStopCompleteEvent event = new LocalServiceStopCompleteEvent(this, LocalServiceStopCompleteEvent.LOCALSERVICESTOPCOMPLETE);
	    	stopCompleteListener.localServiceStopComplete(event);
        }
    }

	/**
	 * Fires no event itself. When the failure comes through createService, the finally block there
	 * fires the start event.
	 */
	protected void failStart(String msg) {
		setError(msg);
		setStatus(LocalServiceStatus.STARTFAILED);
		LocalServer.getInstance().unregisterService(this);
	}
	
	protected void failStart(ServiceError response) {
		// For example, message Bad input with details No file gives Bad input: No file. Without
		// details, only the message is kept.
		setError(response.getMessage() + (response.isDetailed() ? ": " + response.getDetails() : ""));
		setStatus(LocalServiceStatus.STARTFAILED);
		LocalServer.getInstance().unregisterService(this);
	}
	
	String getServiceName() {
		return serviceName;
	}
	
	void setServiceName(String name) {
		this.serviceName = name;
	}
	
	/**
	 * The name a unique service name is made from; falls back to the service name when none was set.
	 */
	String getBaseServiceName() {
		return baseServiceName != null ? baseServiceName : serviceName;
	}

	void setBaseServiceName(String name) {
		this.baseServiceName = name;
	}

	/**
	 * Called when the server reports that this service's process exited: the service stops with
	 * the given error.
	 */
	void reportServiceError(String error) {
		completeStop(error);
	}

	void setServicePath(String path) {
		servicePath = path;
	}
	
	String getServicePath() {
		return servicePath;
	}
	
	protected void startAsyncInner() {		
		// A service that is busy is not started again; the call only prints the error and leaves
		// the status and error as they are.
		if ( isActive() ) {
			System.err.println("The service is currently in progress and cannot be started.");
			return;
		}	
		
		// Clearing the error here means a restart after STARTFAILED or a reported exit begins with
		// no old message.
		setStatus(LocalServiceStatus.STARTING);		
		setError(null);
		LocalServer server = LocalServer.getInstance();
		server.assignUniqueName(this);
		server.registerService(this);
		
		// INITIALIZED creates at once and INITIALIZE_FAILED fails with the server's error. A
		// server that is not ready yet gets a one-shot listener that creates the service after
		// initialization.
		switch (server.getStatus()) {
		case INITIALIZED:
			startCreate(new CreateResponseHandler());			
			break;
		case INITIALIZE_FAILED:
			failStart(server.getInitializationError());
			break;
		case NOT_INITIALIZED:		
		case INITIALIZING:
			// The listener is attached before initializeAsync is called, so it is in place before
			// the initialized event can be sent.
			server.addServerLifetimeListener(new ServerInitListener());
			server.initializeAsync();
			break;
		}	

	}
	
	/**
	 * Blocking form of startAsyncInner. When the server is not ready, it calls initialize on this
	 * thread and fails the start unless that returns INITIALIZED. A busy service returns its
	 * current status unchanged.
	 */
	protected LocalServiceStatus startInner() {
		if ( isActive() ) {
			System.err.println("The service is currently in progress and cannot be started.");
			return getStatus();
		}
		
		setStatus(LocalServiceStatus.STARTING);
		setError(null);
		LocalServer server = LocalServer.getInstance();
		server.assignUniqueName(this);
		server.registerService(this);
		
		switch (server.getStatus()) {
		case INITIALIZED:						
			startCreateSync(new CreateResponseHandler());			
			break;
		case INITIALIZE_FAILED:
			failStart(server.getInitializationError());
			break;
		case NOT_INITIALIZED:		
		case INITIALIZING:			
			if ( server.initialize()==LocalServerStatus.INITIALIZED) {
				startCreateSync(new CreateResponseHandler());
			} else {
				failStart(server.getInitializationError());
			}
			break;
		}		
		
		return getStatus();
	}
	
	/**
	 * Posts the name with f=pjson to the server's deleteService admin URL and parses the reply
	 * with DeleteServiceResponse. Any exception is printed and swallowed, which lets the stop
	 * sequence go on.
	 */
	protected void deleteService(String name) {
		try {
			LocalServer.getInstance();
			URL url = new URL(LocalServer.getInstance().getServerAddress() + "/admin/deleteService");	
			Map<String, String> params = new HashMap<String, String>();
			params.put("name",name);
			params.put("f", "pjson");
	
			JsonParser response = JsonRequestHandler.requestJsonPost(url.toString(), params, false, null);
	        DeleteServiceResponse.fromJson(response);
		}
		catch( Exception ex ) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The error and STOPPED are set, and the service unregistered, before the stop listeners run,
	 * so a listener that reads getStatus or getError sees the final state. A null error marks a
	 * normal stop.
	 */
	void completeStop(String error) {
		this.error = error;
		LocalServer.getInstance().unregisterService(this);
		setStatus(LocalServiceStatus.STOPPED);		
		fireLocalServiceStopCompleteEvent();
	}

	/**
	 * Posts the create parameters, parses the reply into a ProcessInfo, passes it to the handler
	 * and then runs completeStart. The parser is closed whether parsing succeeds or not. Any
	 * exception becomes failStart with its message, and the finally block fires the start event on
	 * success and on failure alike.
	 */
	void createService(CreateServiceInfo createServiceInfo, ServiceCreatedHandler handler)  {
		ProcessInfo processInfo = null;
		try { 
			LocalServer server = LocalServer.getInstance();
			URL url = new URL(LocalServer.getInstance().getServerAddress() + "/admin/createService");	
			JsonParser parser = sendRequest(url, createServiceInfo.getParamsString());				
            try {
                processInfo = ProcessInfo.parse(parser,url.toString());
            } finally {
                if ( parser!=null ) {
                    parser.close();
                }
            }
			handler.handleResponse(processInfo);
			completeStart();
            // The service is registered again only when the start left no error, meaning the error
            // is null or empty.
            if ( error==null || error.length()==0 ) {
	            server.registerService(this);
            }
        } catch (Exception e) {   
           e.printStackTrace();
           failStart(e.getMessage());
        } finally {
			fireLocalServiceStartCompleteEvent();
        }
	}
	
	/**
	 * Begins creation in the subclass. Both start paths and ServerInitListener pass a new
	 * CreateResponseHandler here.
	 */
	abstract void startCreate(ServiceCreatedHandler handler);
	abstract LocalServiceStatus startCreateSync(ServiceCreatedHandler handler);
	abstract CreateServiceInfo generateCreateServiceInfo();
	/**
	 * Hook that createService runs after the handler and before the registration check, and that
	 * does nothing here.
	 */
	protected void completeStart() {}
}
