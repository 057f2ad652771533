/*
 * Shows a grid dialog listing the video players that a comma-separated flag string enables, and
 * reports the user's choice through a callback once the dialog closes. The grid adapter tracks the
 * highlighted item. The two buttons read it, record the choice in shared one-element arrays and
 * dismiss. The dismiss listener then hands the listener either that option or an option with id
 * -1. "Always" also saves the chosen id as the default player preference, while "Just Once" does
 * not.
 */
package com.lanvarel.tv;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PlayerSelectorDialog {

    public interface OnPlayerSelectedListener {
        void onPlayerSelected(PlayerOption option);
    }

    private Context context = null;

    public PlayerSelectorDialog(Context context) {
        this.context = context;
    }

    public void showPlayerSelector(String flags, final OnPlayerSelectedListener listener) {

        // One-element arrays let the anonymous listeners below write state that the dismiss
        // listener later reads.
        final boolean[] confirmed = { false };
        final PlayerOption[] selectedOption = new PlayerOption[1];
        // Position k of this list switches on the player with id k when it equals "1"; any other
        // text leaves that player out.
        final String[] flagList = flags.split(",");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Select Player");

        View view = View.inflate(context, R.layout.player_selector_grid_layout, null);
        final GridView gridView = (GridView) view.findViewById(R.id.gridview_players);

        final List<PlayerOption> players = new ArrayList<>();

        // Flags are read in order, so a short list such as "1,0,1" adds ids 0 and 2, then the read
        // at position 3 throws and is caught, keeping the players already added.
        try {
            if (flagList[0].equals("1")) {
                players.add(new PlayerOption(0, "MX Player", R.drawable.ic_mx));
            }

            if (flagList[1].equals("1")) {
                players.add(new PlayerOption(1, "XYZ Player", R.drawable.ic_xyz));
            }

            if (flagList[2].equals("1")) {
                players.add(new PlayerOption(2, "321 Player", R.drawable.ic_321));
            }

            if (flagList[3].equals("1")) {
                players.add(new PlayerOption(3, "Android Player", R.drawable.ic_android));
            }

            if (flagList[4].equals("1")) {
                players.add(new PlayerOption(4, "VLC Player", R.drawable.ic_vlc));
            }

            if (flagList[5].equals("1")) {
                players.add(new PlayerOption(5, "XMTV Player", R.drawable.ic_xmtv));
            }

            if (flagList[6].equals("1")) {
                players.add(new PlayerOption(6, "WebVideoCast", R.drawable.ic_webcast));
            }

            if (flagList[7].equals("1")) {
                players.add(new PlayerOption(7, "BubbleUPnPCast", R.drawable.ic_bubble));
            }

            if (flagList[8].equals("1")) {
                players.add(new PlayerOption(8, "LocalCast", R.drawable.ic_localcast));
            }

        } catch(IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        final PlayerOptionAdapter adapter = new PlayerOptionAdapter(context, players);

        gridView.setAdapter(adapter);
        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        gridView.setSelection(0);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Clicks only move the adapter's highlight; nothing is reported until a button is
                // pressed.
                adapter.setSelectedIndex(position);
            }
        });

        // Null handlers here only create the buttons; their real handlers are attached in the show
        // listener, where the buttons exist.
        builder.setView(view)
                .setPositiveButton("Always", null)
                .setNegativeButton("Just Once", null);

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface d) {

                // With no player, the buttons keep their default of dismissing, which reports -1.
                if (players.isEmpty()) {
                    return;
                }

                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                // Replacing the button's click listener means the dialog closes only through the
                // explicit dismiss call below.
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        int selectedIndex = adapter.getSelectedIndex();
                        selectedOption[0] = players.get(selectedIndex);

                        // The id is stored as text, so player 4 is saved as "4"; apply writes it
                        // asynchronously.
                        PreferenceManager
                                .getDefaultSharedPreferences(context)
                                .edit()
                                .putString(
                                        context.getString(R.string.key_default_player),
                                        String.valueOf(selectedOption[0].getId())
                                )
                                .apply();

                        Toast.makeText(
                                context,
                                "Video player can be changed in the app settings",
                                Toast.LENGTH_LONG
                        ).show();

                        // This is set before dismissing, since dismiss triggers the dismiss
                        // listener that reads this flag.
                        confirmed[0] = true;

                        dialog.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int selectedIndex = adapter.getSelectedIndex();
                        selectedOption[0] = players.get(selectedIndex);

                        confirmed[0] = true;

                        dialog.dismiss();
                    }
                });
            }
        });

        // Any close without a button press, such as the back key, leaves confirmed false and
        // reports a new option with id -1.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (confirmed[0]) {
                    listener.onPlayerSelected(selectedOption[0]);
                } else {
                    listener.onPlayerSelected(new PlayerOption(-1));
                }
            }
        });

        // A failure to show is printed and swallowed, so the method still returns normally.
        try {
            dialog.show();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
