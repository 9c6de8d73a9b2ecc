/*
 * Lets the user change which video, audio and text tracks the player uses. createForTrackSelector
 * reads the selector's current mapped tracks and groups them by type. It builds one
 * TrackSelectionViewFragment per type that has groups and records those types in tab order; the
 * pager adapter reads these two collections to make the tabs. Each fragment holds its own disabled
 * flag and override map, which its view's listener updates, so tabs never opened still carry their
 * starting state. On OK, applySelection copies every tab's state into new selector parameters; the
 * dismiss listener given at creation is called on every dismissal.
 */
package com.valvolin.trailmark.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionUtil;
import com.google.android.exoplayer2.ui.TrackSelectionView;
import com.google.android.material.tabs.TabLayout;
import com.valvolin.trailmark.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dialog for choosing the video, audio and text tracks of the player behind a DefaultTrackSelector:
 * one tab per track type that has tracks, each an ExoPlayer TrackSelectionView. OK writes the
 * choices into the selector's parameters; cancel leaves them as they were.
 */
public final class TrackSelectionDialog extends DialogFragment {

    /**
     * Sets both which track types are offered and the order of their tabs; a type not listed here
     * never gets a tab.
     */
    private static final int[] SUPPORTED_TRACK_TYPES =
        {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};

    /**
     * Keyed by track type. It is filled only in createForTrackSelector and read by the adapter and
     * by applySelection.
     */
    private final SparseArray<TrackSelectionViewFragment> tabFragments = new SparseArray<>();
    /**
     * Holds the track types that have a tab, in SUPPORTED_TRACK_TYPES order. A pager position
     * indexes this list, and the type found there is the key into tabFragments.
     */
    private final ArrayList<Integer> tabTrackTypes = new ArrayList<>();
    private DefaultTrackSelector trackSelector;
    /**
     * Called from onDismiss without a null check, so a listener must be given to
     * createForTrackSelector.
     */
    private DialogInterface.OnDismissListener onDismissListener;

    public TrackSelectionDialog() {
        // Kept across activity recreation: the track groups and selector are not in the saved state.
        setRetainInstance(true);
    }

    /**
     * Whether the selector's current tracks include a video, audio or text track to choose from.
     */
    public static boolean willHaveContent(DefaultTrackSelector trackSelector) {
        // getTracks gives an empty Tracks while the selector has no mapped track info, so this
        // returns false until tracks have been mapped.
        Tracks tracks = getTracks(trackSelector);
        for (int trackType : SUPPORTED_TRACK_TYPES) {
            if (tracks.containsType(trackType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The selector and listener cannot go into a Bundle, so they are set on the instance, and they
     * survive recreation only because the instance is retained.
     */
    public static TrackSelectionDialog createForTrackSelector(
            DefaultTrackSelector trackSelector, DialogInterface.OnDismissListener onDismissListener) {
        TrackSelectionDialog dialog = new TrackSelectionDialog();
        dialog.trackSelector = trackSelector;
        dialog.onDismissListener = onDismissListener;

        Tracks tracks = getTracks(trackSelector);
        DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
        // Walks the supported types in order, so the tabs appear as Video, Audio, Text, with any
        // type that has no groups left out.
        for (int trackType : SUPPORTED_TRACK_TYPES) {
            ArrayList<Tracks.Group> groups = new ArrayList<>();
            // Groups of one type are gathered across all renderers. For example, two audio groups
            // both land in the single Audio tab.
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() == trackType) {
                    groups.add(group);
                }
            }
            // A type with no groups gets neither a fragment nor a tabTrackTypes entry, so the tab
            // count equals the number of types present.
            if (!groups.isEmpty()) {
                TrackSelectionViewFragment fragment = new TrackSelectionViewFragment();
                // Each tab starts from the selector's current state: disabled if its type is in
                // disabledTrackTypes, and holding the overrides already set.
                fragment.init(groups, parameters.disabledTrackTypes.contains(trackType),
                    parameters.overrides);
                dialog.tabFragments.put(trackType, fragment);
                dialog.tabTrackTypes.add(trackType);
            }
        }
        return dialog;
    }

    /**
     * The selector keeps only its mapped track info, so the track groups are built from that; with
     * no selections passed, every track reads as unselected and the views show the overrides.
     */
    private static Tracks getTracks(DefaultTrackSelector trackSelector) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return Tracks.EMPTY;
        }
        // The array has one empty slot per renderer, matching the renderer count that buildTracks
        // walks.
        return TrackSelectionUtil.buildTracks(
            mappedTrackInfo, new TrackSelection[mappedTrackInfo.getRendererCount()]);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // DialogFragment places the view returned by onCreateView into this themed dialog.
        AppCompatDialog dialog = new AppCompatDialog(requireActivity(), R.style.TrackSelectionDialogThemeOverlay);
        dialog.setTitle(R.string.track_selection_title);
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the fragment's own dismissal handling, whether the dialog was closed with OK,
        // Cancel or back.
        onDismissListener.onDismiss(dialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.track_selection_dialog, container, false);
        TabLayout tabLayout = dialogView.findViewById(R.id.track_selection_dialog_tab_layout);
        ViewPager viewPager = dialogView.findViewById(R.id.track_selection_dialog_view_pager);
        Button cancelButton = dialogView.findViewById(R.id.track_selection_dialog_cancel_button);
        Button okButton = dialogView.findViewById(R.id.track_selection_dialog_ok_button);

        // The child fragment manager makes the tab fragments belong to this dialog rather than to
        // the activity.
        viewPager.setAdapter(new FragmentAdapter(getChildFragmentManager()));
        // The tab titles come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        // Cancel only dismisses. The tab fragments may hold changed choices, but none of them
        // reaches the selector.
        cancelButton.setOnClickListener(v -> dismiss());
        okButton.setOnClickListener(v -> {
            // The selection is written before dismissing, so the dismiss listener runs after the
            // new parameters are already set.
            applySelection();
            dismiss();
        });
        return dialogView;
    }

    /**
     * For each tab's track type: enabled or disabled as chosen, and its overrides replaced by the
     * tab's.
     */
    private void applySelection() {
        // Starts from the current parameters, so every setting outside the tabbed types stays as
        // it was.
        DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();
        for (int trackType : tabTrackTypes) {
            // Every tab is applied, whether it was shown or not; an unopened tab writes back the
            // state it was created with.
            TrackSelectionViewFragment fragment = tabFragments.get(trackType);
            builder.setTrackTypeDisabled(trackType, fragment.isDisabled);
            // Clearing first replaces the type's overrides instead of merging with them, so a
            // track deselected in the view is no longer overridden.
            builder.clearOverridesOfType(trackType);
            for (TrackSelectionOverride override : fragment.overrides.values()) {
                builder.addOverride(override);
            }
        }
        // All tabs' changes reach the selector together in this one call.
        trackSelector.setParameters(builder);
    }

    private static String getTrackTypeString(int trackType) {
        switch (trackType) {
            case C.TRACK_TYPE_VIDEO:
                return "Video";
            case C.TRACK_TYPE_AUDIO:
                return "Audio";
            // Only the three supported types ever reach here, so any value other than video or
            // audio is the text type.
            default:
                return "Text";
        }
    }

    private final class FragmentAdapter extends FragmentPagerAdapter {

        FragmentAdapter(FragmentManager fragmentManager) {
            // Only the visible tab is resumed; neighbouring tabs the pager keeps alive stay
            // started but not resumed.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Returns the instance built in createForTrackSelector rather than a new one, so the
            // tab shows and edits that fragment's state.
            return tabFragments.get(tabTrackTypes.get(position));
        }

        @Override
        public int getCount() {
            return tabTrackTypes.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTrackTypeString(tabTrackTypes.get(position));
        }
    }

    /**
     * One tab: a TrackSelectionView over the track groups of one type. It keeps the choice the
     * view reports so OK can apply tabs that were never shown.
     */
    public static final class TrackSelectionViewFragment extends Fragment
            implements TrackSelectionView.TrackSelectionListener {

        private List<Tracks.Group> trackGroups;
        /**
         * Package-private so applySelection can read them. Both fields are replaced on every
         * change the view reports.
         */
        boolean isDisabled;
        Map<TrackGroup, TrackSelectionOverride> overrides;

        public TrackSelectionViewFragment() {
            // Kept across activity recreation, like the dialog, so the track groups survive.
            setRetainInstance(true);
        }

        void init(List<Tracks.Group> trackGroups, boolean isDisabled,
                  Map<TrackGroup, TrackSelectionOverride> overrides) {
            this.trackGroups = trackGroups;
            this.isDisabled = isDisabled;
            // Only the overrides of this tab's groups, at most one per type.
            this.overrides = TrackSelectionView.filterOverrides(overrides, trackGroups, false);
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.track_selection_view_fragment, container, false);
            TrackSelectionView trackSelectionView = rootView.findViewById(R.id.exo_track_selection_view);
            // Adds the view's disable option, whose choice comes back as the isDisabled flag.
            trackSelectionView.setShowDisableOption(true);
            // The null comparator leaves the tracks in group order, and this fragment receives
            // every change as the listener.
            trackSelectionView.init(trackGroups, isDisabled, overrides, null, this);
            return rootView;
        }

        @Override
        public void onTrackSelectionChanged(boolean isDisabled,
                                            Map<TrackGroup, TrackSelectionOverride> overrides) {
            this.isDisabled = isDisabled;
            // Keeps the map the view hands over as it is; applySelection later reads only its
            // values.
            this.overrides = overrides;
        }
    }
}
