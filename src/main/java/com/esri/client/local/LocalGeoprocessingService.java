package com.esri.client.local;

import java.io.File;

/**
 * Represents a local geoprocessing service for the data at a given path.
 * The function {@link #getUrlGeoprocessingService()} gets the URL of the
 * service. Depending on the {@link #getServiceType()} chosen the service
 * supports <i>execute</i> or <i>submit job</i>, optionally with a map server
 * for the results.
 * 
 */
public class LocalGeoprocessingService extends LocalService
{
   private static final String SERVICE_TYPE = "GPServer";

   private static final String ASYNCHRONOUS_PARAM = "asynchronous";
   private static final String MAPSERVER_PARAM = "mapserver";
   private static final String MAX_RECORDS_PARAM = "maxRecords";

   private String path;
   /**
    * Defaults to submit-job, so the asynchronous parameter is sent unless EXECUTE is chosen.
    */
   private GPServiceType serviceType = GPServiceType.SUBMIT_JOB;
   private int maximumRecords = 1000;

   public LocalGeoprocessingService()
   {
      this._serviceType = SERVICE_TYPE;

      // setup initial render status
      setStatus(LocalServiceStatus.NONE);
   }

   /**
    * Creates a local geoprocessing service pointing to a given destination.
    * The service is not started.
    * 
    * @param path
    *           the path destination for the service.
    */
   public LocalGeoprocessingService(String path)
   {
      this.path = path;

      this._serviceType = SERVICE_TYPE;

      // setup initial render status
      setStatus(LocalServiceStatus.NONE);
   }

   /**
   * Gets the URL for the given service type endpoint.
   */
   public String getUrlGeoprocessingService()
   {
     return super.getUrl();
   }

   /**
    * Gets the path destination for the service. This is a required property
    * used to create the service. The path property cannot be changed when the
    * service is running.
    */
   public String getPath()
   {
      return path;
   }

   public void setPath(String path)
   {
      // Path, service type and record limit are all sent at creation, so changes are refused while
      // the service runs.
      if(isActive()) throw new RuntimeException("Path property cannot be changed when the service is running.");
      this.path = path;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void startAsync()
   {
      if (validatePath())
      {
         startAsyncInner();
      }
      else
      {
         // we need to immediately stop with an error
         fireLocalServiceStartCompleteEvent();
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public LocalServiceStatus start()
   {
      if (validatePath())
      {
         startInner();
      }

      return getStatus();
   }

   private boolean validatePath()
   {
      // validate location of the workspace
      if (this.getPath() == null)
      {
         failStart("Path property is not set, cannot create a service.");
         return false;
      }
      else
      {
         File f = new File(getPath());

         // validate path exists
         if (!f.exists())
         {
            // Unlike the geocode service, this check does not print to standard error; it only
            // records the failure.
            failStart("The file specified in Path does not exist.");
            return false;
         }
         else
         {
            // valid
            setServiceName(f.getName());

            return true;
         }
      }
   }

   @Override
   void startCreate(ServiceCreatedHandler handler)
   {
      Thread thread = new Thread(new CreateServiceTask(generateCreateServiceInfo(), handler));
      thread.start();
   }

   @Override
   LocalServiceStatus startCreateSync(ServiceCreatedHandler handler)
   {
      CreateServiceTask task = new CreateServiceTask(generateCreateServiceInfo(), handler);
      task.run();
      return getStatus();
   }

   @Override
   CreateServiceInfo generateCreateServiceInfo()
   {
      CreateServiceInfo csi = new CreateServiceInfo();
      csi.setParam("type", _serviceType);
      csi.setParam("name", getServiceName());
      csi.setParam("filePath", new File(getPath()).getAbsolutePath());
      csi.setParam(MAX_RECORDS_PARAM,Integer.toString(this.maximumRecords));
      
      // These parameters are flags: only the key is sent, with a null value, for example
      // "asynchronous=null".
      if(serviceType != GPServiceType.EXECUTE) csi.setParam(ASYNCHRONOUS_PARAM, null);
      
      // The map server flag is added only with SUBMIT_JOB_WITH_MAP_SERVER_RESULT, which is
      // asynchronous as well.
      if( serviceType == GPServiceType.SUBMIT_JOB_WITH_MAP_SERVER_RESULT ) csi.setParam(MAPSERVER_PARAM, null);

      return csi;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getDescription()
   {
      return "LocalGeoprocessingService path=" + getPath() + " (status="
         + getStatus() + ")" + " url=" + getUrl();
   }

   /**
    * Gets or sets the type of service to create
    */
   public void setServiceType(GPServiceType serviceType)
   {
      if(isActive()) throw new RuntimeException("ServiceType property cannot be changed when the service is running.");
      this.serviceType = serviceType;
   }

   /**
    * Gets the type of service to create
    */
   public GPServiceType getServiceType()
   {
      return this.serviceType;
   }

  /**
   * Sets the maximum records returned by any query or find operation.
   * Default is 1000.
   */
   public void setMaximumRecords(int maxRecords)
   {
     if(isActive()) throw new RuntimeException("MaximumRecords property cannot be changed when the service is running.");
     this.maximumRecords = maxRecords;
   }
   
  /**
    * Gets the maximum records returned by any query or find operation.
    * The default is 1000.
    */
   public int getMaximumRecords()
   {
      return (this.maximumRecords);
   }
}
