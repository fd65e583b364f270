/*
 * IllegalArgumentException thrown by Utils.checkNonNull when a required argument is null.
 */
package com.obteria.cercalia.maps.exceptions;

public class NonNullException extends IllegalArgumentException {
    public NonNullException(){
        super("@NonNull Param");
    }
}
