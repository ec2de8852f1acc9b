package com.esri.map;

/**
* <Code>MapLoadAction</Code> is used to indicate which loading action is being chosen after
* a loading error. The currently supported actions are:
* <ul>
* <li>Stop prematurely the loading of the <Code>WebMap</Code> with
* {@link MapLoadAction.Action#CANCEL_OPEN}.</li>
* <li>Skip the current failing layer with {@link MapLoadAction.Action#CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER}</li>
* <li>Continue loading the same layer with a different parameter with 
* {@link MapLoadAction.Action#CONTINUE_OPEN_WITH_THE_PARAMETER}.</li>
* </ul> 
*/
public class MapLoadAction<V> {
	/**
	* Actions that can be used at layer load failure.
	*/
	public enum Action {
	  /** Stop prematurely the load of the WebMap **/
	  CANCEL_OPEN,

	  /** Skip the layer that failed to load **/
	  CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER,

	  /** Continue the open process with the parameter specified **/
	  CONTINUE_OPEN_WITH_THE_PARAMETER
	};
	
	/**
	 * Neither field is checked for null. Both are stored exactly as given to the constructor.
	 */
	private final Action action;
	private final V parameter;

	/**
	* Constructs a <Code>MapLoadAction</Code> with the given <Code>action</Code> and <Code>userCredentials</Code>
	* @param action
	* @param userCredentials
	*/
	public MapLoadAction(Action action, V userCredentials) {
	  // The second argument becomes the value returned by getParameter. OnWebMapLoadListener uses
	  // UserCredentials as V.
	  this.action = action;
	  this.parameter = userCredentials;
	}

	/**
	* Returns the <Code>action</Code> that was selected for this object.
	* @return  the <code>action</code> for this object
	*/
	public Action getAction() {
	  return action;
	}
	
	/**
	* Returns the <Code>parameter</Code> object associated to this <Code>MapLoadAction</Code>
	* @return the <Code>parameter</Code> associated to this <Code>MapLoadAction</Code>
	*/
	public V getParameter() {
	  return parameter;
	}
}
