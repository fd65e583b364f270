package com.obteria.cercalia.maps;

/**
 * This class allows you to globally set the Cercalia API key and the Cercalia Client ID
 * that are used by the Cercalia API services.
 */
public class Cercalia {
    /**
     * Instances carry no state of their own. Every setting lives in the static Configuration, so
     * all callers read and write the same values.
     */
    private static Cercalia instance;

    private Cercalia(){}

    /**
     * @return the singleton Cercalia instance
     */
    public static Cercalia getInstance() {
        if(instance == null){
            instance = new Cercalia();
        }
        return instance;
    }

    /**
     * Global settings: loggers, API key and client ID.
     */
    protected static class Configuration {
        /**
         * Defaults: debug logging off, info logging on, key and client ID null until they are set.
         */
        private static Configuration configurationInstance;
        protected boolean debugLogger = false;
        protected boolean infoLogger = true;
        protected String cercaliaKey = null;
        protected String cercaliaClientId = null;

        private Configuration() {
        }

        /**
         * @return the singleton Configuration instance
         */
        protected static Configuration getInstance() {
            if (configurationInstance == null) {
                configurationInstance = new Configuration();
            }
            return configurationInstance;
        }
    }

    /**
     * Sets whether the debug logger is enabled.
     * @param debugEnabled true to enable the debug logger
     * @return this Cercalia object
     */
    public Cercalia setDebugLogger(boolean debugEnabled) {
        Configuration.getInstance().debugLogger = debugEnabled;
        return this;
    }

    /**
     * Returns whether the debug logger is enabled.
     */
    public boolean getDebugLogger(){
        return Configuration.getInstance().debugLogger;
    }

    /**
     * Sets whether the info logger is enabled.
     * @param infoEnabled true to enable the info logger
     * @return this Cercalia object
     */
    public Cercalia setInfoLogger(boolean infoEnabled) {
        Configuration.getInstance().infoLogger = infoEnabled;
        return this;
    }

    /**
     * Returns whether the info logger is enabled.
     */
    public boolean getInfoLogger(){
        return Configuration.getInstance().infoLogger;
    }

    /**
     * Set the Cercalia API key
     * @param apiKey the Cercalia API key
     * @return this Cercalia object
     */
    public Cercalia setCercaliaApiKey(String apiKey) {
        // Null is rejected, so once a key is set it can be replaced but never cleared back to
        // null.
        Utils.checkNonNull(apiKey);
        Configuration.getInstance().cercaliaKey = apiKey;
        return this;
    }

    /**
     * Get the Cercalia API key.
     * @return Cercalia apiKey.
     */
    public String getCercaliaApiKey() {
        // Returns null until setCercaliaApiKey has been called.
        return Configuration.getInstance().cercaliaKey;
    }

    /**
     * Set the Cercalia Client ID
     * @param clientId the Cercalia client ID
     * @return this Cercalia object
     */
    public Cercalia setCercaliaClientId(String clientId) {
        // Same rule as the key: null is rejected, so a set client ID can only be replaced.
        Utils.checkNonNull(clientId);
        Configuration.getInstance().cercaliaClientId = clientId;
        return this;
    }

    /**
     * Get the Cercalia Client ID.
     * @return Cercalia clientId.
     */
    public String getCercaliaClientId() {
        return Configuration.getInstance().cercaliaClientId;
    }


}
