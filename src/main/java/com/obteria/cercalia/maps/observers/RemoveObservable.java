/*
 * Keeps a set of listeners and notifies each one when a subclass calls notifyRemoveObservers,
 * passing the subclass instance itself as the removed object. Because the set is a HashSet, the
 * notification order is not fixed and a listener added twice is stored only once.
 */
package com.obteria.cercalia.maps.observers;

import com.obteria.cercalia.maps.logger.Logger;

import java.util.HashSet;
import java.util.Set;

public class RemoveObservable<O extends RemoveObservable> {

    private final Logger log = Logger.getInstance(RemoveObservable.class);
    Set<RemoveObserver<O>> observers = new HashSet<>();


    public void addObserver(RemoveObserver<O> observer) {
        observers.add(observer);
    }

    public void removeObserver(RemoveObserver<O> observer) {
        observers.remove(observer);
    }

    protected void notifyRemoveObservers() {
        for (RemoveObserver<O> observer : observers) {
            try {
                observer.onObservableRemoved((O) this);
            } catch (Exception e) {
                log.e("notifyRemoveObservers", "Error: "+e.getMessage(), e);
            }
        }
    }


}
