/*
 * Integer preference whose validation returns the IntegerPreference result unchanged, adding no
 * checks of its own.
 */
package com.zalvidor.rxlogger.main;

import android.content.Context;

class MinMaxPreference extends IntegerPreference
{


    public MinMaxPreference (Context context, Object bundleObj, String title)
    {
        super(context, bundleObj, title);

    }

    @Override
    public boolean validateInput (String temp)
    {
        boolean valid = false;
        valid = super.validateInput(temp);

        return valid;
    }

}
