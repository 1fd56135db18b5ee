// Stand-in for UMP's FormError.
package com.google.android.ump;

public interface FormError {

    int getErrorCode();

    String getMessage();
}
