/*
 * Binds a RecyclerView list that mixes ringtone rows, native ad rows and blank rows. The tapped
 * ringtone plays from app assets through one MediaPlayer held in MainActivity statics. A tap goes
 * through listItemPressedHandler, which prepares and starts the player, records mPlayingPosition
 * and calls notifyItemChanged. The rebind then hands that row's progress bar to PlaybackUpdater,
 * which refreshes it every 100 ms. Completion, a second tap or opening settings ends playback
 * through onMelodyComplete or stopPlayback, which reset the shared state. Ad rows whose ad cannot
 * be shown are replaced in the data list by EmptyItem.
 */
package com.lorveto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Adapter over a mixed list of RingtoneItem, NativeAdItem and EmptyItem. Playback state lives in
 * MainActivity statics, where mPlayingPosition NOT_PLAYING means nothing is playing.
 */
public class CustomListAdapter extends RecyclerView.Adapter<CustomListAdapter.ItemHolder>  {
    Activity activity;
    LayoutInflater mInflater;
    DisplayImageOptions options;
    /**
     * Same list object the caller passed in, so setEmptyItemAtPosition's replacements change the
     * caller's list too.
     */
    private ArrayList<Object> mData;
    RecyclerView recyclerView;

    /**
     * View type codes produced by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int EMPTY = 0;
    private static final int RINGTONE = 1;
    private static final int NATIVE = 2;

    /**
     * A single PlaybackUpdater is reused, so removeCallbacks can cancel it, and only one progress
     * bar is updated at a time.
     */
    Handler mHandler = new Handler();
    PlaybackUpdater mProgressUpdater = new PlaybackUpdater();

    public CustomListAdapter(Activity activity, RecyclerView recyclerView, ArrayList<Object> data) {
        this.activity = activity;
        mData = data;
        this.recyclerView = recyclerView;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_launcher).showImageForEmptyUri(R.drawable.ic_launcher).showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true).cacheOnDisk(true).build();
    }

    /**
     * Loads the asset named by the row's resource into the shared player, creating the player on
     * first use. reset puts a reused player back in the idle state so a new source can be set; it
     * also stops whatever was playing. Offset and length are passed because an asset descriptor
     * points into the packaged file, not a standalone file. prepare runs synchronously. On an
     * IOException the shared playback state is cleared through stopPlayback.
     */
    public void prepareMelody(int position) {
        if (MainActivity.mMediaPlayer != null) {
            MainActivity.mMediaPlayer.reset();
            AssetFileDescriptor afd;
            try {
                afd = activity.getAssets().openFd(((RingtoneItem) mData.get(position)).resource);
                MainActivity.mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                MainActivity.mMediaPlayer.prepare();
                MainActivity.mMediaPlayer.setLooping(false);
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
                stopPlayback(null);
            }
        } else {
            MainActivity.mMediaPlayer = new MediaPlayer();
            MainActivity.mMediaPlayer.reset();
            AssetFileDescriptor afd;
            try {
                afd = activity.getAssets().openFd(((RingtoneItem) mData.get(position)).resource);
                MainActivity.mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                MainActivity.mMediaPlayer.prepare();
                MainActivity.mMediaPlayer.setLooping(false);
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
                stopPlayback(null);
            }
        }
    }

    /**
     * Reposts itself every 100 ms while a position is playing and a bar is attached. Clearing
     * mBarToUpdate or setting NOT_PLAYING ends the loop at the next tick.
     */
    private class PlaybackUpdater implements Runnable {
        public ProgressBar mBarToUpdate = null;

        @Override
        public void run() {
            if (MainActivity.mPlayingPosition != MainActivity.NOT_PLAYING && mBarToUpdate != null && MainActivity.mMediaPlayer != null) {
                // Percent played: 1,500 ms of a 6,000 ms clip gives 150,000 / 6,000 = 25.
                // Multiplying before dividing keeps integer precision.
                mBarToUpdate.setProgress((MainActivity.mMediaPlayer.getCurrentPosition() * 100) / MainActivity.mMediaPlayer.getDuration());
                mHandler.postDelayed(PlaybackUpdater.this, 100);
            }
        }
    }

    /**
     * Resets the button icon when one is given, marks nothing as playing and detaches the bar so
     * the updater stops. The player is stopped only if it is playing, and it is kept for
     * prepareMelody to reuse.
     */
    private void stopPlayback(ImageView btnPlayPauseRef) {
        if (btnPlayPauseRef != null)
            btnPlayPauseRef.setImageResource(R.drawable.btn_play_selector);
        MainActivity.mPlayingPosition = MainActivity.NOT_PLAYING;
        mProgressUpdater.mBarToUpdate = null;
        if (MainActivity.mMediaPlayer != null && MainActivity.mMediaPlayer.isPlaying())
            MainActivity.mMediaPlayer.stop();
    }

    @Override
    public CustomListAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // EmptyItem entries get a bare RelativeLayout with no content.
        if (viewType == RINGTONE) {
            return new RingtoneHolder(mInflater.inflate(R.layout.ringtone_list_item, parent, false));
        } else if (viewType == NATIVE) {
            return new NativeAdHolder(mInflater.inflate(R.layout.native_ad_item, parent, false));
        } else {
            return new ItemHolder(new RelativeLayout(activity));
        }
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, final int position) {
        if (holder instanceof RingtoneHolder) {
            final RingtoneHolder ringtoneHolder = (RingtoneHolder) holder;

            // Holders are recycled, so alpha, progress and any updater link left from an earlier
            // row are reset before binding.
            ringtoneHolder.rlRingtoneItemRoot.setAlpha(1.0f);
            ringtoneHolder.mProgressBar.setProgress(0);
            if (mProgressUpdater.mBarToUpdate == ringtoneHolder.mProgressBar)
                mProgressUpdater.mBarToUpdate = null;


            // Read once and captured by the click listener below, so a later change to the item's
            // state takes effect only after a rebind.
            final RingtoneItem.State ringtoneState = ((RingtoneItem) mData.get(position)).state;
            if (ringtoneState == RingtoneItem.State.UNLOCKED) {
                ringtoneHolder.ringtoneID = ((RingtoneItem) mData.get(position)).title;

                ringtoneHolder.btnSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While this flag stays true, further taps do not open settings again.
                        if(!MainActivity.isLockedForSettingsPressed){
                            MainActivity.isLockedForSettingsPressed = true;
                            Intent i = new Intent(activity, SettingsActivity.class);
                            i.putExtra("ringtoneNameWithExtension", ((RingtoneItem) mData.get(position)).title);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(i);
                            // Stops any playing ringtone before settings is shown.
                            onMelodyComplete();
                        }
                    }
                });

                // This is where playback gets its bar: listItemPressedHandler sets
                // mPlayingPosition and calls notifyItemChanged, and this branch attaches the
                // updater.
                if (position == MainActivity.mPlayingPosition) {

                    mProgressUpdater.mBarToUpdate = ringtoneHolder.mProgressBar;
                    mHandler.postDelayed(mProgressUpdater, 100);
                    ringtoneHolder.btnPlayStop.setImageResource(R.drawable.btn_stop_selector);

                } else {
                    ringtoneHolder.btnPlayStop.setImageResource(R.drawable.btn_play_selector);
                    ringtoneHolder.mProgressBar.setProgress(0);
                    if (mProgressUpdater.mBarToUpdate == ringtoneHolder.mProgressBar) {
                        mProgressUpdater.mBarToUpdate = null;
                    }
                }

            } else {
                // Locked rows are dimmed and their settings button is inert. Row taps still reach
                // listItemPressedHandler, which shows a toast for them.
                ringtoneHolder.rlRingtoneItemRoot.setAlpha(0.5f);
                ringtoneHolder.btnPlayStop.setImageResource(R.drawable.play);
                ringtoneHolder.btnSettings.setImageResource(R.drawable.settings);
                ringtoneHolder.btnSettings.setOnClickListener(null);
            }

            if (ringtoneHolder.rlRingtoneItemRoot != null)
                ringtoneHolder.rlRingtoneItemRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Redraws the previously playing row so its icon and bar are reset;
                        // listItemPressedHandler later rebinds the tapped row.
                        if (MainActivity.mMediaPlayer != null && MainActivity.mMediaPlayer.isPlaying() ) {
                            notifyItemChanged(MainActivity.mPlayingPosition);
                        }

                        MainActivity.currentPlayingRingtoneID = ringtoneHolder.ringtoneID;

                        listItemPressedHandler(ringtoneState, position, ringtoneHolder);
                    }
                });
            ringtoneHolder.imgRingtone.setImageResource(R.drawable.ic_launcher);
            // Drops a four-character extension for display, so "Song.mp3" shows as "Song";
            // getViewBySongTitle matches rows using the same cut.
            ringtoneHolder.txtRingtoneTitle.setText(((RingtoneItem) mData.get(position)).title.substring(0, ((RingtoneItem) mData.get(position)).title.length() - 4));
            ringtoneHolder.txtRingtoneTitle.setTypeface(UIApplication.customTitle,Typeface.ITALIC);
            ringtoneHolder.txtRingtoneSize.setText(((RingtoneItem) mData.get(position)).info + "KB - " + activity.getString(R.string.txt_size));
            ringtoneHolder.txtRingtoneSize.setTypeface(UIApplication.customRest);

        }else if (holder instanceof NativeAdHolder) {
            CMSAd ad = CMSMain.getNativeAdForActionID(activity,activity.getString(R.string.cms_native));
            if (ad != null && ad.iconLink() != null) {
                 NativeAdHolder nativeAdHolder = (NativeAdHolder) holder;

                nativeAdHolder.txtAppTitle.setText(UIApplication.formatTitleText(ad.getName(), 20));
                nativeAdHolder.txtActionButtonTitle.setText(ad.getCallToAction());

                ImageLoader.getInstance().displayImage(ad.iconLink(), nativeAdHolder.imgAppIcon, options);

                ArrayList<View> listOfViewsToRegister = new ArrayList<>();
                listOfViewsToRegister.add(nativeAdHolder.txtAppTitle);
                listOfViewsToRegister.add(nativeAdHolder.txtActionButtonTitle);
                listOfViewsToRegister.add(nativeAdHolder.imgAppIcon);

                ad.registerViewForInteraction(activity, nativeAdHolder.rlLinkItemRoot, listOfViewsToRegister);



                View mustIncludeView = ad.mustIncludeView(activity);
                // Removes any view left by an earlier bind of this recycled holder, so views do
                // not stack.
                if (nativeAdHolder.rlMustViewHolder != null) {
                    if (nativeAdHolder.rlMustViewHolder.getChildCount() > 0) {
                        nativeAdHolder.rlMustViewHolder.removeAllViews();

                    }
                }
                nativeAdHolder.mustIncludeContainerL.setVisibility(View.VISIBLE);
                if (mustIncludeView != null)
                    nativeAdHolder.rlMustViewHolder.addView(mustIncludeView);

                CMSMain.nativeAdUsed(activity, ad.getAdID());

            } else {
                // With no ad, or an ad without an icon link, the slot becomes a blank row.
                setEmptyItemAtPosition(position);
            }
        }
    }

    /**
     * Posted 10 ms later because RecyclerView rejects change notifications while it is laying out
     * or binding. After notifyItemChanged, getItemViewType returns EMPTY for this position.
     */
    private void setEmptyItemAtPosition(final int position){
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mData.set(position,new EmptyItem());
                notifyItemChanged(position);
            }
        },10);
    }

    /**
     * Marker for a blank row.
     */
    static class EmptyItem{

    }

    /**
     * Marker for an ad slot; the ad itself is requested each time the row is bound.
     */
    static class NativeAdItem{

    }

    class ItemHolder extends RecyclerView.ViewHolder {
        public ItemHolder(View itemView) {
        super(itemView);
        }
    }

    class RingtoneHolder extends ItemHolder {
        TextView txtRingtoneTitle, txtRingtoneSize;
        ImageView imgRingtone, btnPlayStop, btnSettings;
        /**
         * Full title, extension included, of the last unlocked item bound to this holder; copied
         * into MainActivity.currentPlayingRingtoneID on tap.
         */
        String ringtoneID = "";
        RingtoneItem.State ringtoneState;
        ProgressBar mProgressBar;
        RelativeLayout rlRingtoneItemRoot;

        public RingtoneHolder(View itemView) {
            super(itemView);


            txtRingtoneTitle = itemView.findViewById(R.id.txtRingtoneTitle);
            txtRingtoneSize = itemView.findViewById(R.id.txtRingtoneSize);
            imgRingtone = itemView.findViewById(R.id.imgRingtone);
            btnPlayStop = itemView.findViewById(R.id.btnPlay);
            btnSettings = itemView.findViewById(R.id.btnSettings);
            mProgressBar = itemView.findViewById(R.id.ringtoneProgress);
            rlRingtoneItemRoot = itemView.findViewById(R.id.rlRingtoneItemRoot);
        }
    }

    class NativeAdHolder extends ItemHolder {
        TextView txtNativeAdText,txtAppTitle,txtActionButtonTitle;
        ImageView imgAppIcon;
        RelativeLayout rlLinkItemRoot;
        RelativeLayout rlMustViewHolder;
        LinearLayout mustIncludeContainerL;

        public NativeAdHolder(View itemView) {
            super(itemView);
            txtNativeAdText = itemView.findViewById(R.id.txtNativeAdText);
            txtAppTitle = itemView.findViewById(R.id.txtAppTitle);
            txtActionButtonTitle = itemView.findViewById(R.id.txtActionButtonTitle);
            imgAppIcon = itemView.findViewById(R.id.imgAppIcon);
            rlLinkItemRoot = itemView.findViewById(R.id.rlLinkItemRoot);
            rlMustViewHolder = itemView.findViewById(R.id.rlMustViewHolder);
            mustIncludeContainerL = itemView.findViewById(R.id.mustIncludeContainerL);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is neither marker counts as a ringtone, and onBindViewHolder casts it to
        // RingtoneItem.
        return mData.get(position) instanceof  NativeAdItem? NATIVE:mData.get(position) instanceof  EmptyItem ? EMPTY:RINGTONE;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * If the playing row is on screen, its bar and button are reset directly; otherwise only the
     * shared state is cleared. In both cases pending progress ticks are removed, so the updater
     * does not run again.
     */
    private void onMelodyComplete() {
        RelativeLayout currentPlaying = getViewBySongTitle();

        if (currentPlaying != null) {
            MainActivity.mPlayingPosition = MainActivity.NOT_PLAYING;
            ProgressBar pb = currentPlaying.findViewById(R.id.ringtoneProgress);
            if (pb != null) {
                pb.setProgress(0);
            }
            stopPlayback(currentPlaying.findViewById(R.id.btnPlay));

            if (mHandler != null) {
                mHandler.removeCallbacks(mProgressUpdater);
            }
        } else {
            stopPlayback(null);

            if (mHandler != null) {
                mHandler.removeCallbacks(mProgressUpdater);
            }
        }
    }

    /**
     * For an unlocked row, a tap on the playing position stops it, and a tap on any other position
     * starts that item from the beginning. The final notifyItemChanged rebinds the row, and that
     * rebind is what attaches or detaches the progress updater.
     */
    void listItemPressedHandler(final RingtoneItem.State ringtoneState, final int position, final RingtoneHolder ringtoneHolder) {
        if (ringtoneState == RingtoneItem.State.UNLOCKED) {
            if (position == MainActivity.mPlayingPosition) {
                stopPlayback(ringtoneHolder.btnPlayStop);
            } else {
                ringtoneHolder.btnPlayStop.setImageResource(R.drawable.btn_stop_selector);
                MainActivity.mPlayingPosition = position;
                prepareMelody(position);
                // On natural completion the row is reset and rebound. The listener is set anew
                // each time an item starts.
                MainActivity.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        onMelodyComplete();
                        notifyItemChanged(position);
                    }
                });
                MainActivity.mMediaPlayer.start();
            }
            notifyItemChanged(position);

        } else if (ringtoneState == RingtoneItem.State.LOCKED) {
            Toast.makeText(activity, activity.getString(R.string.ringtone_locked), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Searches only the rows currently attached to the RecyclerView. It returns the first whose
     * shown title starts with the stored ID minus its last four characters, so "Song.mp3" matches
     * a row showing "Song". It returns null when no ID is set or the row is off screen. Ad and
     * blank rows have no title view and are skipped.
     */
    RelativeLayout getViewBySongTitle() {
        RelativeLayout ringtoneView = null;

        if (MainActivity.currentPlayingRingtoneID != null && !MainActivity.currentPlayingRingtoneID.isEmpty()) {


            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                TextView txtTitle = recyclerView.getChildAt(i).findViewById(R.id.txtRingtoneTitle);
                if (txtTitle != null && txtTitle.getText().toString().startsWith (MainActivity.currentPlayingRingtoneID.substring(0, MainActivity.currentPlayingRingtoneID.length() - 4))) {
                    ringtoneView = (RelativeLayout) recyclerView.getChildAt(i);
                    break;
                }
            }
        }
        return ringtoneView;
    }

    /**
     * Cuts titles longer than 20 characters to their first 20 plus an ellipsis, so a 25-character
     * title keeps 20. Null, empty or shorter titles come back unchanged.
     */
    private String formatNativeAdTitleText(String title) {
        String formatedText = title;

        if (title != null && !title.equalsIgnoreCase("") && title.length() > 20) {
            formatedText = title.subSequence(0, 20) + "\u2026";
        }
        return formatedText;
    }
}
