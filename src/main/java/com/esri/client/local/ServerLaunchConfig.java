/*
 * Holds how to launch the local server: the executable, its arguments and the name of an
 * environment variable for the server location. fromJson reads a JSON object file into a map and
 * copies only the keys it knows. A missing key leaves that field null.
 */
package com.esri.client.local;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class ServerLaunchConfig {
	private String serverExe;
	private String[] args;
	private String serverLocationEnv;
			
	public String getServerExe() {
		return serverExe;
	}
	public void setServerExe(String serverExePath) {
		serverExe = serverExePath;
	}
	public String[] getArgs() {
		return args;
	}
	public void setArgs(String[] args) {
		this.args = args;
	}	
	
	public void setServerLocationEnv(String serverLocationEnv) {
		this.serverLocationEnv = serverLocationEnv;
	}
	
	public String getServerLocationEnv() {
		return serverLocationEnv;
	}
	
	public static ServerLaunchConfig fromJson(File configFile) {
		ServerLaunchConfig config = null;

		Map<String,Object> map = new HashMap<String,Object>();

		// Any read or parse error is printed and leaves the map empty, so the method returns null
		// instead of throwing.
		try {
			BufferedReader reader = new BufferedReader(new FileReader(configFile));
			ObjectMapper mapper = new ObjectMapper();			
			map = mapper.readValue(reader,Map.class);		

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// An empty object {} also gives null rather than a config whose fields are all null.
		if ( map.size()>0 ) {
			config = new ServerLaunchConfig();
			if ( map.containsKey("serverExe") ) {
				config.setServerExe(map.get("serverExe").toString());
			}
			if ( map.containsKey("args") ) {		
				// Jackson reads a JSON array into an ArrayList, which is then copied into a String
				// array.
				ArrayList<String> argList = (ArrayList<String>)map.get("args");
				config.setArgs(argList.toArray(new String[argList.size()]));
			}
			if ( map.containsKey("serverLocationEnvironmentVariable") ) {
				config.setServerLocationEnv(map.get("serverLocationEnvironmentVariable").toString());
			}
		}
		
		return config;
	}
}
