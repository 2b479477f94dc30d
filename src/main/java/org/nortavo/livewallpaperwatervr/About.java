/*
 * Shows the about screen: onCreate fills this activity with the about layout resource.
 */
package org.nortavo.livewallpaperwatervr;

import android.app.Activity;
import android.os.Bundle;

public class About extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
    }
}
