/*
 * Unchecked exception thrown when a feature's geometry, style or position is invalid.
 */
package com.obteria.cercalia.maps.exceptions;

public class FeatureException extends RuntimeException {
    public FeatureException(String messsage){
        super(messsage);
    }
}
