/*
 * Callback type that receives the object whose removal was announced.
 */
package com.obteria.cercalia.maps.observers;

public interface RemoveObserver<O extends RemoveObservable> {

    void onObservableRemoved(O observable);
}
