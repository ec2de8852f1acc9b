package com.esri.client.local;

import java.io.File;
import java.io.IOException;

/**
 * Represents a local geocode service for a locator in the data at a given
 * path. The function {@link #getUrlGeocodeService()} gets the URL of the
 * geocode service once it is started.
 * 
 */
public class LocalGeocodeService extends LocalService {
    private static final String SERVICE_TYPE = "GeocodeServer";

    private String locatorName;
    private String path;

    public LocalGeocodeService() {
        setStatus(LocalServiceStatus.NONE);

        this._serviceType = SERVICE_TYPE;
    }

    /*
     * Creates a local geocode service pointing to a file destination and a
     * locator.
     */
    public LocalGeocodeService(String path, String locator) {
        // The path is stored in canonical form so findService can match it against the given path.
        setPath(path);
        setLocatorName(locator);

        this._serviceType = SERVICE_TYPE;

        setStatus(LocalServiceStatus.NONE);
    }

    /**
     * Gets the URL of the geocode service.
     */
    public String getUrlGeocodeService() {
        return this.getUrl();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startAsync() {
        if (validatePath()) {
            startAsyncInner();
        } else {
            // The start-complete event still fires after a failed check, so listeners waiting on
            // startAsync are not left hanging.
            fireLocalServiceStartCompleteEvent();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocalServiceStatus start() {
        if (validatePath()) {
            startInner();
        }
        return getStatus();
    }

    private boolean validatePath() {
        // validate location of the workspace
        if (this.getPath() == null) {
            String errMsg = "Path property is not set, cannot create a service.";
            failStart(errMsg);
            return false;
        } else {
            File f = new File(getPath());

            if (!f.exists()) {
                // Uses the stored canonical path in the message, which may differ from the text
                // the caller passed in.
                String errMsg = "The file " + path + " does not exist.";
                System.err.println(errMsg);
                failStart(errMsg);
                return false;
            }
            // The service name joins the file name and the locator, so one data file can serve
            // several locators.
            setServiceName(f.getName() + getLocatorName());
            return true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return "LocalGeocodeService geodatabase=" + getPath() + " (status=" + getStatus() + ") " + "locator=" + getLocatorName() + " url=" + getUrl();
    }

    /**
     * Gets or sets the locator used for geocode service creation. The property
     * is required when creating the service.
     */
    public String getLocatorName() {
        return locatorName;
    }

    public void setLocatorName(String locatorName) {
        this.locatorName = locatorName;
    }

    /**
     * Gets or sets the path to the data from which the service will be
     * created. The path property is required when creating the service.
     */
    public String getPath() {
        return path;
    }

    public void setPath(String value) {
        if (this.path != null) {
        }
        // resolve the canonical path
        File f = new File(value);
        try {
            // If the path cannot be resolved, the old path stays in place and the error is only
            // printed.
            this.path = f.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    void startCreate(ServiceCreatedHandler handler) {
        Thread thread = new Thread(new CreateServiceTask(generateCreateServiceInfo(), handler));
        thread.start();
    }

    @Override
    LocalServiceStatus startCreateSync(ServiceCreatedHandler handler) {
        CreateServiceTask task = new CreateServiceTask(generateCreateServiceInfo(), handler);
        task.run();
        return getStatus();
    }

    @Override
    CreateServiceInfo generateCreateServiceInfo() {
        CreateServiceInfo csi = new CreateServiceInfo();
        csi.setParam("type", _serviceType);
        csi.setParam("name", getServiceName());
        csi.setParam("filePath", new File(getPath()).getAbsolutePath());
        csi.setParam("locator", getLocatorName());

        return csi;
    }

    /**
     * Gets the local service if it has already been created.
     * 
     * @param filePath
     *            the path of the workspace
     * @param locator
     *            the locator name
     * @return LocalService, returns null if not found
     */
    static LocalGeocodeService findService(String filePath, String locator) {
        LocalGeocodeService geocodeLayer = null;

        for (LocalService ls : LocalServer.getInstance().getServices()) {
            if (ls instanceof LocalGeocodeService) {
                LocalGeocodeService gs = (LocalGeocodeService) ls;
                // Both the path and the locator match without regard to case; the first service
                // that matches is returned.
                if (filePath.compareToIgnoreCase(gs.getPath()) == 0 && locator.compareToIgnoreCase(gs.getLocatorName()) == 0) {
                    geocodeLayer = gs;
                    break;
                }
            }
        }

        return geocodeLayer;

    }
}
