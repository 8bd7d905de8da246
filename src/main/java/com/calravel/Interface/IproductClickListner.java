/*
 * Callback contract that passes the clicked View of a product to the registered implementer.
 */
package com.calravel.Interface;

import android.view.View;

public interface IproductClickListner {
    void onProductClickListner(View view);
}
