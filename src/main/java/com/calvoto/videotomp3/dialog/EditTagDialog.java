/*
 * Shows a dialog for editing an audio tag's title, artist, album, track and album numbers, year
 * and genre, and hands the edited values back through a Message. show() packs the tag, reply
 * message and theme into fragment arguments; onCreate reads them back, and onCreateDialog binds
 * the layout, fills the fields and builds the genre spinner. The spinner list is an 'unknown'
 * entry, the default genres, the stored custom genres and a final 'custom' entry that opens a
 * naming dialog instead of staying selected. selectedGenreIndex holds the last real choice so the
 * spinner can be reset when that naming dialog closes. Adding, renaming or deleting a custom genre
 * rebuilds the adapter and then reselects an entry by name.
 */
package com.calvoto.videotomp3.dialog;

import com.calvoto.videotomp3.utils.GenreStore;
import com.calvoto.videotomp3.helper.TextWatcherAdapter;
import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3.helper.DebouncedClickListener;

import com.calvoto.videotomp3.model.TagData;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import com.calvoto.videotomp3.base.BaseDialogFragment;

import com.calvoto.videotomp3.widget.FixedKeyboardEditText;
import com.calvoto.videotomp3audioconverter.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Dialog for editing a TagData's text fields and genre. The result is delivered only by filling
 * replyMessage.obj and sending it, and only when that message and its target are non-null.
 */
public class EditTagDialog extends BaseDialogFragment {
    /**
     * Bundle keys for the fragment arguments; a tag or reply message that show() left out is read
     * back as null in onCreate.
     */
    private static final String ARG_AUDIO_TAG = "ARG_AUDIO_TAG";
    private static final String ARG_REPLY_MSG = "ARG_REPLY_MSG";
    private static final String ARG_THEME = "ARG_THEME";
    @BindView(R.id.album)
    EditText editAlbum;
    @BindView(R.id.album_number)
    EditText editAlbumNo;
    @BindView(R.id.artist)
    EditText editArtist;
    @BindView(R.id.title)
    EditText editTitle;
    @BindView(R.id.track_number)
    EditText editTrackNo;
    @BindView(R.id.year)
    EditText editYear;
    /**
     * Replaced by each setupGenreSpinner call; its items copy starts with the 'unknown' entry and
     * ends with the 'custom' entry.
     */
    GenreAdapter genreAdapter;
    @BindView(R.id.genres_spinner)
    AppCompatSpinner spinGenres;
    /**
     * Field label views; stripTitleColons removes a trailing colon from each of them.
     */
    @BindViews({R.id.txt_title, R.id.txt_artist, R.id.txt_album, R.id.txt_track_number, R.id.txt_album_number,
            R.id.txt_year, R.id.txt_genre})
    List<TextView> txtTitles;
    private TagData audioTag;
    /**
     * Position of the last genre picked other than the trailing custom entry, starting at 0; the
     * custom-genre dialog's dismiss listener restores the spinner to it.
     */
    private int selectedGenreIndex;
    /**
     * Reply channel; when show() was given none this stays null and saveTags sends nothing.
     */
    private Message replyMessage;
    /**
     * Style theme passed to setStyle; stays 0 when no arguments exist.
     */
    private int theme;

    /**
     * Removes any dialog already registered under the same tag, then adds this one.
     * commitAllowingStateLoss lets the add go through even after the activity has saved its state,
     * at the cost that the dialog may not be restored with it.
     */
    public static void show(AppCompatActivity activity, int theme, TagData audioTag, Message replyMessage) {
        EditTagDialog dialog = new EditTagDialog();
        Bundle arguments = new Bundle();
        if (audioTag != null) {
            arguments.putSerializable(EditTagDialog.ARG_AUDIO_TAG, audioTag);
        }
        if (replyMessage != null) {
            arguments.putParcelable(EditTagDialog.ARG_REPLY_MSG, replyMessage);
        }
        arguments.putInt(EditTagDialog.ARG_THEME, theme);
        dialog.setArguments(arguments);
        FragmentManager manager = activity.getSupportFragmentManager();
        removeExistingDialog(manager);
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(dialog, "EditTagDialog");
        ft.commitAllowingStateLoss();
    }

    /**
     * Looks the fragment up by the tag that show() uses; the cast expects whatever is found there
     * to be a DialogFragment.
     */
    private static void removeExistingDialog(FragmentManager manager) {
        Fragment prevDialog = manager.findFragmentByTag("EditTagDialog");
        if (prevDialog != null) {
            ((DialogFragment) prevDialog).dismiss();
            manager.beginTransaction().remove(prevDialog).commit();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // API 33 added type-checked getters; older versions use the untyped ones, where the
            // Serializable result needs a cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                replyMessage = arguments.getParcelable(ARG_REPLY_MSG, Message.class);
                audioTag = arguments.getSerializable(ARG_AUDIO_TAG, TagData.class);
            } else {
                replyMessage = arguments.getParcelable(EditTagDialog.ARG_REPLY_MSG);
                audioTag = (TagData) arguments.getSerializable(EditTagDialog.ARG_AUDIO_TAG);
            }
            theme = arguments.getInt(EditTagDialog.ARG_THEME);
        }
        // setStyle has to run before the dialog is built; a theme of 0 lets DialogFragment choose
        // its default theme for the style.
        setStyle(STYLE_NO_TITLE, theme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.edit_tag, null, false);
        // Views must be bound before stripTitleColons, setupGenreSpinner and the field filling
        // below, which all use the bound fields.
        ButterKnife.bind(this, view);
        stripTitleColons();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.edit_tag).setView(view)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // saveTags sends the edited tag and also dismisses the fragment.
                                saveTags();
                            }
                        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        // The spinner is filled before the tag values so that the tag's genre can be found in
        // genreAdapter.items.
        setupGenreSpinner();
        if (audioTag != null) {
            editTitle.setText(audioTag.title);
            editArtist.setText(audioTag.artist);
            editAlbum.setText(audioTag.album);
            editTrackNo.setText(audioTag.trackNo);
            editAlbumNo.setText(audioTag.albumNo);
            editYear.setText(audioTag.year);

            // An empty genre maps to position 0, the 'unknown' entry; a genre not in the list
            // makes indexOf return -1, which Math.max turns into 0. For example, a genre stored at
            // index 5 selects row 5.
            int position = TextUtils.isEmpty(audioTag.genre) ?
                    0 : genreAdapter.items.indexOf(audioTag.genre);
            spinGenres.setSelection(Math.max(position, 0));
        }

        AlertDialog dialog = builder.create();
        // Keeps the soft keyboard hidden when the dialog first opens.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        return dialog;
    }

    /**
     * Order matters: defaults, then stored custom genres, then 'unknown' inserted at 0 and
     * 'custom' appended last, so position 0 and position getCount() - 1 are the special entries
     * that saveTags, the listener and GenreAdapter test for. For example, 3 defaults and 1 custom
     * genre give 6 items: 0 unknown, 1 to 3 defaults, 4 the custom genre, 5 the custom entry.
     */
    final void setupGenreSpinner() {
        List<String> genres = new ArrayList<>();
        genres.addAll(TagData.defaultGenres);
        genres.addAll(GenreStore.getCustomGenres());
        genres.add(0, getString(R.string.unknown));
        genres.add(getString(R.string.custom));
        genreAdapter = new GenreAdapter(activity, genres);
        spinGenres.setAdapter(genreAdapter);

        spinGenres.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking the last entry opens the naming dialog without updating
                // selectedGenreIndex, so that dialog's dismiss listener can move the spinner back.
                if (position == parent.getCount() - 1) {
                    showCustomGenreDialog(null);
                } else {
                    selectedGenreIndex = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * A label such as 'Title:' becomes 'Title'; labels without a trailing colon are left
     * unchanged.
     */
    private void stripTitleColons() {
        for (TextView txtTitle : txtTitles) {
            String title = txtTitle.getText().toString();

            if (title.endsWith(":")) {
                title = title.substring(0, title.length() - 1);
                txtTitle.setText(title);
            }
        }
    }

    private void saveTags() {
        // Nothing is sent unless the message has a handler target, but the dialog is dismissed
        // either way.
        if (replyMessage != null && replyMessage.getTarget() != null) {
            TagData tag = new TagData();
            tag.title = editTitle.getText().toString().trim();
            tag.artist = editArtist.getText().toString().trim();
            tag.album = editAlbum.getText().toString().trim();
            tag.trackNo = editTrackNo.getText().toString().trim();
            tag.albumNo = editAlbumNo.getText().toString().trim();
            tag.year = editYear.getText().toString().trim();
            tag.genre = (String) spinGenres.getSelectedItem();

            // Position 0 is the 'unknown' entry and is stored as an empty genre; any other
            // position stores its text as shown.
            if (spinGenres.getSelectedItemPosition() == 0) {
                tag.genre = "";
            }

            // The receiving handler gets the new TagData as msg.obj.
            replyMessage.obj = tag;
            replyMessage.sendToTarget();
        }

        dismiss();
    }

    /**
     * A null genreName means a new genre is being added; a non-null one means that genre is being
     * renamed. The builder's OK and Cancel handlers are empty, and onShow later replaces the
     * button listeners so that OK closes the dialog only after success.
     */
    final void showCustomGenreDialog(String genreName) {
        View view = LayoutInflater.from(activity).inflate(R.layout.custom_genre_name_dialog, null);

        // Lets listeners created before create() reach the dialog; it stays empty until it is set
        // just before show.
        AtomicReference<AlertDialog> dialogRef = new AtomicReference<>();
        FixedKeyboardEditText genreNameEdit = view.findViewById(R.id.genre_name);
        genreNameEdit.setText(genreName);
        genreNameEdit.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence input, int start, int before, int count) {
                super.onTextChanged(input, start, before, count);
                AlertDialog dialog = dialogRef.get();
                if (dialog != null) {
                    String newName = input.toString().trim();
                    // OK is enabled only for a non-blank name that differs from the one being
                    // renamed; while renaming 'Lo-fi', typing ' Lo-fi ' trims to the same name and
                    // disables it.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                            !TextUtils.isEmpty(newName) && !TextUtils.equals(genreName, newName));
                }
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.custom_genre_name)
                .setView(view).setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Whether the dialog is saved, cancelled or dismissed, the spinner goes back to
                // selectedGenreIndex; this undoes a pick of the trailing custom entry unless a
                // handler below set the index first.
                if (spinGenres.getSelectedItemPosition() != selectedGenreIndex) {
                    spinGenres.setSelection(selectedGenreIndex);
                }
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                AlertDialog dialog = dialogRef.get();
                if (dialog != null) {
                    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                    if (negativeButton != null) {
                        // A debounced listener that only cancels takes the place of the builder's
                        // handler.
                        negativeButton.setOnClickListener(new DebouncedClickListener() {
                            @Override
                            public void onDebouncedClick(View v) {
                                AlertDialog dialog = dialogRef.get();
                                if (dialog != null) {
                                    dialog.cancel();
                                }
                            }
                        });
                    }

                    if (positiveButton != null) {
                        // Sets the first enabled state here, because the text watcher only runs on
                        // edits made after it was added.
                        String name = genreNameEdit.getText().toString().trim();
                        positiveButton.setEnabled(!TextUtils.isEmpty(name)
                                && !TextUtils.equals(genreName, name));
                        positiveButton.setOnClickListener(new DebouncedClickListener() {
                            @Override
                            public void onDebouncedClick(View v) {
                                // With no adapter or no items there is nothing to check the name
                                // against, so the dialog just closes.
                                if (genreAdapter == null || genreAdapter.isEmpty()) {
                                    AlertDialog dialog = dialogRef.get();
                                    if (dialog != null) {
                                        dialog.cancel();
                                    }

                                    return;
                                }

                                String name = genreNameEdit.getText().toString().trim();
                                // The duplicate check leaves out the trailing 'custom' entry but
                                // includes 'unknown' and the defaults; on a duplicate the toast
                                // shows and the dialog stays open.
                                List<String> items = genreAdapter.items.subList(0,
                                        genreAdapter.getCount() - 1);
                                if (items.contains(name)) {
                                    CommonUtils.showToastFromResource(
                                            activity, R.string.genre_name_exists, true);
                                } else if ("<unknown>".equals(name)) {
                                    // Entering this exact name selects position 0 instead of
                                    // storing a genre.
                                    selectedGenreIndex = 0;
                                    spinGenres.setSelection(0);

                                    AlertDialog dialog = dialogRef.get();
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                } else {
                                    // addGenre for a new name, renameGenre for an existing one; if
                                    // it returns false the dialog stays open.
                                    boolean result = TextUtils.isEmpty(genreName)
                                            ? GenreStore.addGenre(name)
                                            : GenreStore.renameGenre(genreName, name);
                                    if (result) {
                                        // Read before the rebuild, because setupGenreSpinner
                                        // replaces the adapter.
                                        String selectedName =
                                                (String) spinGenres.getSelectedItem();
                                        setupGenreSpinner();

                                        // After an add, the new name is selected; after a rename,
                                        // the new name is selected if the renamed genre was the
                                        // selection, otherwise the earlier selection. For example,
                                        // renaming 'Chill' to 'Ambient' while 'Chill' is selected
                                        // reselects 'Ambient'.
                                        String nameToSelect = TextUtils.equals(selectedName, genreName)
                                                ? name : selectedName;
                                        nameToSelect = TextUtils.isEmpty(genreName) ? name : nameToSelect;

                                        int position = genreAdapter.items.indexOf(nameToSelect);
                                        // Setting the index before dismissing makes the dismiss
                                        // listener find the two equal and leave the selection
                                        // alone; a name that is not found falls back to 0.
                                        selectedGenreIndex = Math.max(position, 0);
                                        spinGenres.setSelection(selectedGenreIndex);

                                        AlertDialog dialog = dialogRef.get();
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });

        dialogRef.set(dialog);

        // The dialog is only shown while the activity is not finishing or destroyed and this
        // fragment is still attached; otherwise it is built but never shown.
        if (!activity.isFinishing() && !activity.isDestroyed() && !isDetached()) {
            genreNameEdit.showKeyboard();
            dialog.show();
        }
    }

    /**
     * Keeps its own copy of the list in items for the indexOf and subList lookups above; the copy
     * is taken once, when the adapter is built.
     */
    class GenreAdapter extends ArrayAdapter<String> {
        final List<String> items;

        public GenreAdapter(@NonNull Context context, @NonNull List<String> objects) {
            super(context, android.R.layout.simple_spinner_item, objects);
            items = new ArrayList<>(objects);
        }

        @Nullable
        @Override
        public String getItem(int position) {
            // A null entry is returned as an empty string.
            String item = super.getItem(position);
            return item == null ? "" : item;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            // Inflates a row only when no recycled view is passed in; a recycled row has its text,
            // button visibility and listener set again below.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.genere_dropdown_item, parent, false);
            }

            String item = getItem(position);
            TextView textView = convertView.findViewById(R.id.genre_txt);
            textView.setText(item);

            // Only middle rows that are not default genres get the options button, so 'unknown',
            // the trailing 'custom' entry and the defaults never show it. In a 6-item list,
            // positions 1 to 4 are checked and position 5 is skipped.
            boolean isCustom = position > 0 && position < getCount() - 1
                    && !TagData.defaultGenres.contains(item);
            FrameLayout btnMore = convertView.findViewById(R.id.btn_more);
            if (isCustom) {
                btnMore.setVisibility(View.VISIBLE);
                btnMore.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        PopupMenu popupMenu = new PopupMenu(getContext(), v);
                        popupMenu.inflate(R.menu.custom_genre_options);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item.getItemId() == R.id.action_edit) {
                                    // Opens the naming dialog in rename mode for this row's genre.
                                    showCustomGenreDialog(getItem(position));
                                } else if (item.getItemId() == R.id.action_delete) {
                                    boolean result = GenreStore.deleteGenre(
                                            getItem(position));
                                    if (result) {
                                        // The selection is taken by name before the rebuild; if it
                                        // was the deleted genre, indexOf returns -1 and the
                                        // spinner falls back to 0. The local index below shadows
                                        // the field, which keeps its earlier value.
                                        String selectedName =
                                                (String) spinGenres.getSelectedItem();
                                        setupGenreSpinner();

                                        int selectedGenreIndex =
                                                genreAdapter.items.indexOf(selectedName);
                                        spinGenres.setSelection(Math.max(selectedGenreIndex, 0));
                                    } else {
                                        // Returning false reports the menu click as not handled.
                                        return false;
                                    }
                                } else {
                                    return false;
                                }

                                return true;
                            }
                        });
                        popupMenu.show();
                    }
                });
            } else {
                btnMore.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
