/*
 * Loads a properties file found beside the running code location and copies selected keys into
 * static fields of Const. The constructor resolves the path and loads the file, failing if it is
 * absent; loadAllProperties then overwrites only the fields whose keys are present, leaving the
 * others at their current values.
 */
package model;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Properties;

public class Property {
    private Properties prop = new Properties();
    private String propFileName;

    /**
     * Fails with a wrapped exception whenever the file cannot be found or read, so a constructed
     * instance has always loaded its properties. The "skipped" message for a missing file reaches
     * callers as the cause of the outer exception, since every exception is wrapped.
     */
    public Property(String propFileName) throws Exception {
        InputStream inputStream;
        try {
            String fullPath = URLDecoder.decode(this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
            // Drops the last path segment and appends the file name, e.g. /opt/app/tool.jar with
            // config.properties becomes /opt/app/config.properties.
            fullPath = fullPath.substring(0, fullPath.lastIndexOf("/"));
            fullPath = fullPath.replaceAll("%20"," ");
            this.propFileName = propFileName;
            fullPath += "/" + this.propFileName;

            if (new File(fullPath).isFile()) {
                inputStream = new FileInputStream(fullPath);
                // try-with-resources closes the stream once load returns, whether or not it
                // throws.
                try (inputStream) {
                    prop.load(inputStream);
                }
            } else {
                throw new Exception("No external property file found, skipped");
            }
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    public String getConfigFileName(){
        return this.propFileName;
    }

    /**
     * Each key is checked for null so absent keys leave Const untouched. Keys are applied in
     * order, so a failure partway leaves earlier fields already changed.
     */
    public void loadAllProperties() {
        if (prop.getProperty("remote.gateway.name") != null) {
            Const.remoteGatewayHostName = prop.getProperty("remote.gateway.name");
        }
        if (prop.getProperty("remote.gateway.host") != null) {
            Const.remoteGatewayHost = prop.getProperty("remote.gateway.host");
        }
        if (prop.getProperty("remote.gateway.port") != null) {
            // Integer.parseInt throws NumberFormatException on a non-numeric port value, ending
            // the method here; the same holds for arm.server.port.
            Const.remoteGatewayPort = Integer.parseInt(prop.getProperty("remote.gateway.port"));
        }
        if (prop.getProperty("remote.script.run255") != null) {
            Const.run255Remote = prop.getProperty("remote.script.run255");
        }
        if (prop.getProperty("remote.script.as255") != null) {
            Const.as255Remote = prop.getProperty("remote.script.as255");
        }
        if (prop.getProperty("remote.folder.root") != null) {
            Const.rootFolderNameRemote = prop.getProperty("remote.folder.root");
        }
        if (prop.getProperty("remote.gateway.idlemachines") != null) {
            Const.idleMachinePathRemote = prop.getProperty("remote.gateway.idlemachines");
        }
        if (prop.getProperty("remote.gateway.hostkey") != null) {
            Const.remoteGatewayHostKey = prop.getProperty("remote.gateway.hostkey");
        }

        if (prop.getProperty("local.script.run255") != null) {
            Const.run255Local = prop.getProperty("local.script.run255");
        }
        if (prop.getProperty("local.script.as255") != null) {
            Const.as255Local = prop.getProperty("local.script.as255");
        }
        if (prop.getProperty("local.folder.root") != null) {
            Const.rootFolderNameLocal = prop.getProperty("local.folder.root");
        }

        if (prop.getProperty("arm.server.name") != null) {
            Const.armHostName = prop.getProperty("arm.server.name");
        }
        if (prop.getProperty("arm.server.port") != null) {
            Const.armGatewayPort = Integer.parseInt(prop.getProperty("arm.server.port"));
        }
        if (prop.getProperty("arm.script.run255") != null) {
            Const.run255Arm = prop.getProperty("arm.script.run255");
        }
        if (prop.getProperty("arm.script.as255") != null) {
            Const.as255Arm = prop.getProperty("arm.script.as255");
        }
        if (prop.getProperty("arm.folder.root") != null) {
            Const.rootFolderNameArm = prop.getProperty("arm.folder.root");
        }

        if (prop.getProperty("egtapi.update.url") != null) {
            Const.updateDir = prop.getProperty("egtapi.update.url");
        }

        if (prop.getProperty("egtapi.update.version") != null) {
            Const.updaterCurrentVersionUrl = prop.getProperty("egtapi.update.version");
        }
    }
}
