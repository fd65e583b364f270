package com.obteria.cercalia.maps;

import android.content.Context;

import com.peldelia.tangram.Marker;
import com.obteria.cercalia.maps.observers.RemoveObservable;

/**
 * Feature is the base class for map features.
 * A Feature should have a name and a context.
 * It is uniquely identified by an id.
 */
public abstract class Feature<F extends Feature> extends RemoveObservable implements Comparable<Feature>{
    private final Context context;
    private final long id;
    private String name;
    private Object info;
    private MapController mapController;
    private com.peldelia.tangram.Marker tMarker;

    /**
     * Counter shared by every Feature subclass. Ids start at 0 and grow by one per constructed
     * feature, e.g. the third feature gets id 2.
     */
    private static Long nFeatures = (long)0;

    /**
     * Feature contructor requires name and context.
     *
     * @param context The context.
     * @param name The name.
     */
    public Feature(Context context,String name){
        this.name = Utils.checkNonNull(name);
        this.context = Utils.checkNonNull(context);
        this.id = createId();
    }

    private static long createId(){
        long idFeature = nFeatures;
        nFeatures++;
        return idFeature;
    }

    /**
     * Create a feature by adding a Tangram marker through the input parameter map controller.
     * A feature must be created before you can perform any operations on that feature.
     *
     * @param mapController tha mapController for operations with the layer at the time of use.
     */
    protected void create(MapController mapController){
        this.mapController = Utils.checkNonNull(mapController);
        // Each call adds a new Tangram marker and overwrites the stored one. A feature counts as
        // created once this returns a marker.
        this.tMarker = mapController.getMap().addMarker();
    }

    /**
     * check mapController reference if feature create is ok
     * @return true if feature has a map controller
     */
    protected boolean hasMapController(){
        return mapController != null;
    }

    /**
     * Give a textual representation of a Feature
     *
     * @return A textual representation e.g. " name: example"
     */
    @Override
    public String toString() {
        return " name: " + name;
    }

    /**
     * Returns the context of a Feature
     *
     * @return context
     */
    public Context getContext(){
        return context;
    }

    /**
     * Returns the name of a Feature
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    public Object getInfo() {
        return info;
    }

    /**
     * Save the user info
     *
     * @param info user info
     * @return This Feature
     */
    public F setInfo(Object info) {
        this.info = info;
        return (F) this;
    }

    /**
     * Get Tangram marker for this feature
     * @return tMarker
     */
    protected com.peldelia.tangram.Marker getMarker(){
        return tMarker;
    }

    /**
     * Remove all info about instance and data about feature.
     */
    public void remove() {
        if(mapController != null && mapController.getMap() != null){
            // Marker and controller are cleared only when the map confirms the removal. Otherwise
            // the feature still reports itself as created.
            if(mapController.getMap().removeMarker(getMarker())){
                this.tMarker = null;
                this.mapController = null;
            }
        }
        //IMPORTANTISIMO, sino no funciona onObservableRemoved del [Layer]{@link Layer}
        notifyRemoveObservers();
    }

    /**
     * Return is the feature is created
     */
    public boolean isCreated(){
       // Created means a marker is held. create sets it, and only a successful remove clears it.
       return this.tMarker != null;
    }

    @Override
    public int compareTo(Feature another) {
        return (int) (this.id - another.getId());
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof Feature){
            // Equality uses the id only. Two features with the same name are still different, and
            // hashCode uses the same id.
            return compareTo((Feature) o) == 0;
        }else{
            return false;
        }
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return (int)(id);
    }

    public long getId(){
        return this.id;
    }
}
