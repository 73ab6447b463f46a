/*
 * Shows the team_dialog layout in a dialog with no title bar, with one row per team. The rows are
 * public so the caller can set their click handlers, and they stay null until onCreate runs when
 * the dialog is first shown.
 */
package com.solvarex.pokemongo.pokemap.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import com.solvarex.pokemongo.pokemap.R;

public class TeamDialog extends Dialog {

    public LinearLayout llTeamMystic;
    public LinearLayout llTeamValor;
    public LinearLayout llTeamInstinct;

    public TeamDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order cannot be
        // swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.team_dialog);

        llTeamMystic = findViewById(R.id.llTeamMystic);
        llTeamValor = findViewById(R.id.llTeamValor);
        llTeamInstinct = findViewById(R.id.llTeamInstinct);
    }
}
