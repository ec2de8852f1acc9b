package com.esri.client.local;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

import com.esri.core.internal.util.JsonUtils;

/**
 * Represents data required to successfully open a workspace to be published
 * through a local map service.
 */
public class WorkspaceInfo 
{
  /**
   * Creates an FGDB workspace info based on a path to the FGDB.
   * @param workspaceID The workspace ID.
   * @param pathToFolder The path.
   * @return Returns a new workspace info.
   */
  public static WorkspaceInfo CreateFileGeoDatabaseConnection(String workspaceID, String pathToFolder)
  {
	// File-based factories wrap the folder as "DATABASE=<path>"; setConnectionString then turns a
	// relative path absolute, e.g. "DATABASE=data/a.gdb" gets the canonical path under the working
	// directory.
	return new WorkspaceInfo(workspaceID, WorkspaceFactoryType.FILE_GDB, "DATABASE=" + pathToFolder);
  }
   
  /**
   * Creates a Shape file workspace info based on the path to the Shape files folder.
   * @param workspaceID The workspace ID.
   * @param pathToFolder The path.
   * @return Returns a new workspace info.
   */
  public static WorkspaceInfo CreateShapefileFolderConnection(String workspaceID, String pathToFolder)
  {
    return new WorkspaceInfo(workspaceID, WorkspaceFactoryType.SHAPE_FILE, "DATABASE=" + pathToFolder);
  }
  
  /**
   * Creates a Raster workspace info based on the path to the Raster folder.
   * @param workspaceID The workspace ID.
   * @param pathToFolder The path.
   * @return Returns a new workspace info.
   */
  public static WorkspaceInfo CreateRasterFolderConnection(String workspaceID, String pathToFolder)
  {
	return new WorkspaceInfo(workspaceID, WorkspaceFactoryType.RASTER, "DATABASE=" + pathToFolder);
  }
 
  /**
   * Creates an SDE workspace info based on the path to an SDE file.
   * @param workspaceID The workspace ID.
   * @param pathToSdeConnectionFile The path.
   * @return Returns a new workspace info.
   */
  public static WorkspaceInfo CreateSDEConnectionFromFilePath(String workspaceID, String pathToSdeConnectionFile) throws IOException
  {
    return CreateSDEConnectionFromFilePath(workspaceID, pathToSdeConnectionFile, false);
  }
  
  /**
   * Creates an SDE workspace info based on the path to an SDE file.
   * @param workspaceID The workspace ID.
   * @param pathToSdeConnectionFile The path.
   * @param lockVersion A boolean value that can be used to lock the workspace to a specific version.
   * @return Returns a new workspace info.
   */
  public static WorkspaceInfo CreateSDEConnectionFromFilePath(String workspaceID, String pathToSdeConnectionFile, boolean lockVersion) throws IOException
  {
    // The connection string is left null, so toJson writes "workspaceConnectionPath" from the
    // canonical file path and not "workspaceConnection".
    WorkspaceInfo workspaceInfo = new WorkspaceInfo(workspaceID, WorkspaceFactoryType.SDE, null, lockVersion);
    workspaceInfo.setSdeConnectionFilePath(pathToSdeConnectionFile);
    return workspaceInfo;
  }

  /**
   * Creates an SDE workspace info based on a connection string.
   * @param workspaceID The workspace ID.
   * @param connectionString The connection string.
   * @return Returns a new workspace info.
   */
  public static WorkspaceInfo CreateSDEConnection(String workspaceID, String connectionString) 
  {
    // The factories default lockVersion to false, whereas the three-argument constructor defaults
    // it to true.
    return CreateSDEConnection(workspaceID, connectionString, false);
  }
  
  /**
   * Creates an SDE workspace info based on a connection string.
   * @param workspaceID The workspace ID.
   * @param connectionString The connection string.
   * @param lockVersion A boolean value that can be used to lock the workspace to a specific version.
   * @return Returns a new workspace info.
   */
  public static WorkspaceInfo CreateSDEConnection(String workspaceID, String connectionString, boolean lockVersion) 
  {
	return new WorkspaceInfo(workspaceID, WorkspaceFactoryType.SDE, connectionString, lockVersion);
  }

  public WorkspaceInfo(String workspaceId) 
  {
    this.workspaceId = workspaceId;
  }
  
  public WorkspaceInfo(String workspaceId, WorkspaceFactoryType type, String connectionString) 
  {
    // Defaults lockVersion to true, unlike the Create...Connection factories, which pass false.
    this(workspaceId, type, connectionString, true);
  }
  
  public WorkspaceInfo(String workspaceId, WorkspaceFactoryType type, String connectionString, boolean lockVersion) 
  {
    this(workspaceId);
    // The type must be set before the connection string, because setConnectionString resolves
    // relative DATABASE paths only for non-SDE types.
    this.workspaceFactoryType = type;
    try {
        setConnectionString(connectionString);
    } catch (IOException e1) {
        // A failed path resolution is only printed. The connection string then stays null, and
        // toJson throws unless an SDE file path is set.
        e1.printStackTrace();
    }
    this.lockVersion = lockVersion;
  }
  
  /**
   * Each label is what toString returns and what toJson writes as "workspaceFactory".
   */
  public enum WorkspaceFactoryType
  {
    SDE("SDE"),
    SHAPE_FILE("ShapeFile"),
    FILE_GDB("FileGDB"),
    RASTER("Raster"),;
	
    WorkspaceFactoryType(String label) 
    {
      this.label = label;
    }

    String label;

    /**
     * Matches the labels case-insensitively ("sde" gives SDE) and returns null for an unknown
     * name. A null name throws NullPointerException.
     */
    static WorkspaceFactoryType fromName(String name)
    {
        WorkspaceFactoryType type = null;
        if(name.equalsIgnoreCase("sde")) type = SDE;
        if(name.equalsIgnoreCase("Shapefile")) type = SHAPE_FILE;
        if(name.equalsIgnoreCase("FileGDB")) type = FILE_GDB;
        if(name.equalsIgnoreCase("Raster")) type = RASTER;
        return type;
    }
    
    @Override
    public String toString()
    {
      return label;
    }
  }

  private String workspaceId;
  private String connectionString;
  private String sdeConnectionFilePath;
  private WorkspaceFactoryType workspaceFactoryType;
  private boolean lockVersion;
 
  
  /**
   * Cleared by WorkspaceInfoSet.lockWorkspaces; after that, every setter guarded by
   * checkChangeable throws.
   */
  void setChangeable(boolean changeable)
  {
    this.changeable = changeable;
  }

  private boolean changeable = true;
  
  private void checkChangeable()
  {
    if( !changeable )
      throw new UnsupportedOperationException("Workspace info cannot be changed on a running service.");
  }

  /**
   * Gets the workspace ID that identifies this workspace in the map service.
   * @return Returns the workspace ID.
   */
  public String getId()
  {
    return workspaceId;
  }
  
  /**
   * Gets the workspace connection string.
   * @return Returns the workspace connection string.
   */
  public String getConnectionString()
  {
    return connectionString;
  }
  /**
   * Sets the workspace connection string.
   */
  public void setConnectionString(String connectionString) throws IOException
  {
    checkChangeable();
    // SDE connection strings are stored verbatim; all other types go through DATABASE path
    // resolution.
    if(workspaceFactoryType==WorkspaceFactoryType.SDE)
    	 this.connectionString=connectionString;
    else{
    	this.connectionString = resolveDatabasePath(connectionString);
    }	
  }
  
  /**
   * Gets the absolute path to the SDE connection file.
   * @return Returns the path to the SDE connection file.
   */
  public String getSdeConnectionFilePath()
  {
    return sdeConnectionFilePath;
  }

  /**
   * Sets the path to the SDE file.
   * @param sdeConnectionString The SDE file path.
   */
  public void setSdeConnectionFilePath(String sdeConnectionString) throws IOException
  {
    // Stored as a canonical absolute path, so a relative name resolves against the working
    // directory.
    this.sdeConnectionFilePath = new File(sdeConnectionString).getCanonicalPath();
  }

  /**
   * Gets the workspace factory type.
   * @return Returns the workspace factory type.
   */
  public WorkspaceFactoryType getWorkspaceFactoryType()
  {
    return workspaceFactoryType;
  }

  /**
   * Sets the workspace factory type.
   * @param workspaceType The type.
   */
  public void setWorkspaceFactoryType(WorkspaceFactoryType workspaceType)
  {
    checkChangeable();
    this.workspaceFactoryType = workspaceType;
  }

  /**
   * Gets a value that indicates whether a workspace is locked to a specific version.  
   * @return Returns a boolean value that indicates whether a workspace is locked to a specific version.
   */
  public boolean isLockVersion()
  {
    return lockVersion;
  }
  
  /**
   * Sets whether the workspace is locked to a specific version.
   * @param lockVersion A boolean value that indicates whether the workspace is locked to a version.
   */
  public void setLockVersion(boolean lockVersion)
  {
    checkChangeable();
    this.lockVersion = lockVersion;
  }
  
  /**
   * Gets JSON that represents the workspace.
   * @return Returns JSON that represents the workspace.
   * @throws JsonGenerationException
   * @throws IOException
   */
  public String toJson() throws JsonGenerationException, IOException {
    StringWriter w = new StringWriter();
    JsonGenerator g = JsonUtils.createGenerator(w);
    
    // Both checks run before anything is written, so a failure produces no partial JSON.
    if( workspaceFactoryType==null ) throw new RuntimeException("Workspace factory has not been set.");
    
    if( connectionString==null && sdeConnectionFilePath==null )
      throw new RuntimeException("Connection string or SDE connection file path has not been set.");
    
    g.writeStartObject();
    
    {
      g.writeFieldName("id");
      g.writeString(workspaceId);
    }

    {
      g.writeFieldName("workspaceFactory");
      g.writeString(workspaceFactoryType.toString());
    }

    {
      g.writeFieldName("lockVersion");
      // Written as the string "true" or "false", not as a JSON boolean.
      g.writeString(Boolean.toString(lockVersion));
    }
    
    // A connection string takes precedence. The SDE file path is written only when there is no
    // connection string and the path is non-empty.
    if( connectionString!=null )
    {
      g.writeFieldName("workspaceConnection");
      g.writeString(connectionString);
    }
    
    if( connectionString==null && sdeConnectionFilePath!=null && sdeConnectionFilePath.length() > 0)
    {
      g.writeFieldName("workspaceConnectionPath");
      g.writeString(sdeConnectionFilePath);
    }
    
    g.writeEndObject();
    
    g.close();
    
    return w.toString();
  }
  
  /**
   * Identity is the workspace ID alone, and WorkspaceInfoSet relies on it to reject duplicates.
   */
  @Override
  public int hashCode() 
  {
    return workspaceId != null ? workspaceId.hashCode() : 0;
  }

  @Override
  public boolean equals(Object obj)
  {
    if( this == obj ) return true;
    if( !(obj instanceof WorkspaceInfo) ) return false;
    String otherId = ((WorkspaceInfo)obj).getId();
    return workspaceId != null ? workspaceId.equals(otherId) : otherId == null;
  }
 
  private String resolveDatabasePath(String strPath) throws IOException{
	  
	  String strParsedPath=strPath;
	  
	  //if the connection string of a file based dataset is relative path convert it
	  //into absolute path
	  if(strParsedPath!=null && strParsedPath.length() > 0){
		  String DATABASE="DATABASE=";
		  int pathStartIndex;
		  pathStartIndex=strParsedPath.indexOf(DATABASE);
		  // Only the value between "DATABASE=" and the next ';' (or the end) is examined, e.g.
		  // "DATABASE=data\a.gdb;X=1" yields "data\a.gdb".
		  if(pathStartIndex>=0){
			  pathStartIndex+=DATABASE.length();
			  int pathEndIndex= strParsedPath.indexOf(";",pathStartIndex);
			  pathEndIndex = (pathEndIndex==-1)? strParsedPath.length():pathEndIndex;
			  String strpath = strParsedPath.substring(pathStartIndex, pathEndIndex);
			  File testFile = new File(strpath);
			  // Absolute paths are kept as written; only relative ones are replaced by their
			  // canonical form.
			  if(!testFile.isAbsolute())
				  strParsedPath=strParsedPath.substring(0, pathStartIndex) + testFile.getCanonicalPath() + strParsedPath.substring(pathEndIndex);
			  
		  }
	  }
	  // Null, empty or DATABASE-less strings come back unchanged.
	  return strParsedPath;
  }
}
