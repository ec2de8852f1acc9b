package com.esri.core.internal.tasks.renderer;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.renderer.Renderer;

import org.codehaus.jackson.JsonParser;

/**
 * Task that asks the service for a class-breaks or unique-value renderer through its
 * generateRenderer operation and parses the reply into a Renderer.
 */
public class GenerateRendererTask extends ServiceTask<Renderer<?>> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new generate renderer query task object with provided URL to
	 * the service base.
	 * 
	 * @param url
	 *            URL for the service base.
	 */
	public GenerateRendererTask(TaskInput input, String url,
			UserCredentials credentials) {
		this(input, url, credentials, null);
	}

	/**
	 * Creates a new generate renderer query task object with provided URL to
	 * the service base and a task listener for result callback.
	 * 
	 * @param url
	 *            URL for the service base.
	 * @param listener
	 *            Listener to result callback.
	 */
	public GenerateRendererTask(TaskInput input, String url,
			UserCredentials credentials, final TaskListener<Renderer<?>> listener) {
		super(input, url, credentials, listener);
	}

	/**
	 * @see com.esri.core.internal.tasks.ServiceTask#execute()
	 */
	@Override
	public Renderer<?> execute() throws Exception {
		// The operation name is appended directly to the service URL, so the URL must be the
		// service base without a trailing slash. The request parameters come from the task input,
		// which is expected to be a GenerateRendererParams.
		JsonParser jp = JsonRequestHandler.requestJsonWithCredentials(getServiceURL()
				+ "/generateRenderer", actionInput.generateRequestParams(),
				getServiceCredentials());
        return JsonUtils.readRenderer(jp);
	}
}
