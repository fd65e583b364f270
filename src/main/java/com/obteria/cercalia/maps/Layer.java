package com.obteria.cercalia.maps;

import com.peldelia.tangram.Marker;
import com.obteria.cercalia.maps.observers.RemoveObserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One or more [Layers]{@link Layer} associate with the [MapView]{@link CercaliaMapView} via [MapController]{@link MapController}.
 * You can use a layer to group related data.
 *
 * To associate a feature with the map, you need to put it in a layer.
 */
public class Layer<F extends Feature> implements RemoveObserver<F> {
    private final String name;
    private final MapController mapController;
    /**
     * Duplicates are judged by Feature id through equals and hashCode, not by name.
     */
    private Set<F> features = new HashSet<>();
    private final boolean baseLayer;
    private Set<OnFeatureRemovedListener<F>> observers = new HashSet<>();

    /**
     * Create a Layer.
     *
     * @param name The name of layers.
     * @param mapController The mapController for operations with the layer at the time of creation.
     */
    public Layer(String name, MapController mapController){
        this.name = Utils.checkNonNull(name);
        this.mapController = Utils.checkNonNull(mapController);
        // The layer registers itself with the controller while it is still being constructed,
        // before baseLayer is assigned.
        this.mapController.putLayer(this);
        this.baseLayer = false;
    }

    /**
     * Create a Layer.
     *
     * @param name The name of layers.
     * @param mapController The mapController for operations with the layer at the time of creation.
     * @param baseLayer The base layer.
     */
    public Layer(String name, MapController mapController, boolean baseLayer){
        this.name = Utils.checkNonNull(name);
        this.mapController = Utils.checkNonNull(mapController);
        this.mapController.putLayer(this);
        this.baseLayer = baseLayer;
    }

    /**
     *
     * @return a copy of the features in this layer
     */
    public List<F> getFeatures(){
        List<F> array = new ArrayList<>();
        array.addAll(features);
        return array;
    }

    /**
     * Add a feature on the layer.
     *
     * @param feature feature marker or shape.
     * @return true if feature was added to the layer, false if not aded.
     */
    public boolean putFeature(F feature) {
        Utils.checkNonNull(feature);
        // A feature already in this layer already has its marker on the map, so it is not created
        // again.
        if(features.contains(feature)) return false;
        feature.create(this.mapController);
        if(feature.isCreated()) {
            boolean isAdded = features.add(feature);
            // The layer listens for the feature's remove() so it can drop the feature and tell its
            // own listeners.
            if(isAdded) feature.addObserver(this);
            return isAdded;
        }else{
            return false;
        }
    }

    /**
     * Add features on the layer.
     *
     * @param arrayFeatures features markers or shapes.
     * @return true if all features was added to the layer, false if one feature or more not aded.
     */
    public boolean putFeatures(List<F> arrayFeatures) {
        Utils.checkNonNull(arrayFeatures);
        if(arrayFeatures != null){
            boolean error = false;
            for(F feature : arrayFeatures){
                // Continues after a failure so every feature is tried. The |= keeps any single
                // false.
                error |= !putFeature(feature);
            }
            return !error;
        }else{
            return false;
        }
    }

    /**
     * Clears all features in the layer.
     */
    public void clear() {
        // Works on a copy because feature.remove() calls back into onObservableRemoved, which also
        // changes features and notifies listeners.
        synchronized (features) {
            Set<F> setAux = new HashSet<>();
            setAux.addAll(features);
            features.clear();
            for (F feature:setAux) {
                feature.remove();
                features.remove(feature);
            }
        }
    }

    /**
     * Checks whether the layer contains a feature.
     */
    public boolean contains(F feature) {
        Utils.checkNonNull(feature);
        return features.contains(feature);
    }

    @Override
    public String toString() {
        return "[Layer] name: " + name;
    }

    @Override
    public void onObservableRemoved(F observable) {
        Utils.checkNonNull(observable);
        // Reached through Feature.remove(). The feature leaves the layer and stops being observed,
        // then layer listeners are told.
        features.remove(observable);
        observable.removeObserver(this);
        notifyObservers(observable);
    }

    /**
     * OnFeatureRemovedListener notify when feature is removed from Layer
     */
    public interface OnFeatureRemovedListener<T extends Feature> {
        /**
         * Called when feature has been removed.
         * @param feature the removed feature
         */
        void onFeatureRemoved(T feature);
    }

    /**
     * Add a callback to track all removed features in this layer
     * @param observer the callback
     */
    public void addObserver(OnFeatureRemovedListener<F> observer){
        Utils.checkNonNull(observer);
        observers.add(observer);
    }

    /**
     * Remove callback
     * @param observer the callback
     */
    public void removeObserver(OnFeatureRemovedListener<F> observer){
        Utils.checkNonNull(observer);
        observers.remove(observer);
    }

    /**
     * Notify observers that a feature has been removed from the layer
     * @param feature the removed feature
     */
    protected void notifyObservers(F feature){
        Utils.checkNonNull(feature);
        for(OnFeatureRemovedListener<F> observer : observers){
            // Listeners run in HashSet order, not in the order they were added.
            observer.onFeatureRemoved(feature);
        }
    }

    /**
     * Is this layer is set as base layer
     */
    public boolean isBaseLayer() {
        return baseLayer;
    }

    /**
     * Linear search by marker id. Returns null when no feature in this layer holds the marker.
     */
    protected Feature getFeatureByTMarker(Marker tMarker){
        Utils.checkNonNull(tMarker);
        for (F feature:features){
            if(compareTMarker(tMarker,feature)){
                return feature;
            }
        }
        return null;
    }

    private boolean compareTMarker(com.peldelia.tangram.Marker tMarker,Feature feature){
        Utils.checkNonNull(tMarker);
        Utils.checkNonNull(feature);
        // A feature that is not created holds no marker and never matches.
        return feature.isCreated() && feature.getMarker().getMarkerId() == tMarker.getMarkerId();
    }


}
