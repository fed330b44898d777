/*
 * Shows a chat history in a RecyclerView and plays voice messages with a progress bar. Each row's
 * layout is one of four, chosen from the message type and from whether the sender counts as own.
 * update() hands the adapter a list, and getItemViewType, onCreateViewHolder and onBindViewHolder
 * then read it by position, while removeItem and removeAllItems change that same list in place.
 * One MediaPlayer and one progress Timer are shared by all rows, so starting playback in a row
 * stops what was playing. releasePlayback tears both down when playback ends or fails, or when the
 * RecyclerView leaves its window.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.common.helper.Common;
import eu.ralvara.common.model.Message;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CommunicationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The date uses the default locale's date style, and the time is always 24-hour hours and
     * minutes.
     */
    private DateFormat mDateFormat    = java.text.DateFormat.getDateInstance();
    private DateFormat mTimeFormat    = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * This is the caller's list, held by reference, so removeItem and removeAllItems change it
     * too; it stays null until update is called.
     */
    private List<Message>  mMessages;
    private int            mBigMargin;
    /**
     * The player and timer are shared by every voice row; releasePlayback sets the player back to
     * null, while the timer field keeps the cancelled timer.
     */
    private MediaPlayer mMediaPlayer;
    private Timer mProgressTimer;

    /**
     * Each constant combines message kind with ownership; getItemViewType produces them and
     * onCreateViewHolder maps each to a layout.
     */
    private static final int VIEW_TYPE_TEXT_OWN  = 0;
    private static final int VIEW_TYPE_TEXT_OTHER  = 1;
    private static final int VIEW_TYPE_VOICE_OWN = 2;
    private static final int VIEW_TYPE_VOICE_OTHER = 3;

    public CommunicationAdapter(Context context) {
        super();
        // Converts 48dp to pixels for this display, for example 144 px on a screen of density 3.0.
        mBigMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
        // With stable ids from getItemId, RecyclerView can match rows to messages across
        // notifyDataSetChanged.
        setHasStableIds(true);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Text kinds get ViewHolderText and voice kinds get ViewHolderVoice; any unknown viewType
        // falls back to the own-text layout.
        switch (viewType) {
            case VIEW_TYPE_TEXT_OTHER:
                return new ViewHolderText(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_other, parent, false));
            case VIEW_TYPE_VOICE_OTHER:
                return new ViewHolderVoice(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_voice_other, parent, false));
            case VIEW_TYPE_VOICE_OWN:
                return new ViewHolderVoice(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_voice_own, parent, false));
            case VIEW_TYPE_TEXT_OWN:
                return new ViewHolderText(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_own, parent, false));
            default:
                return new ViewHolderText(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_own, parent, false));

        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Both holder classes created above extend ViewHolderCommon, so this cast holds for every
        // row.
        final ViewHolderCommon commonHolder = (ViewHolderCommon) holder;
        final Message message = mMessages.get(position);
        // A message from today shows only the time, e.g. "14:05"; an older one shows its formatted
        // date followed by the time.
        if (DateUtils.isToday(message.getCreateTime().getTime())) {
            commonHolder.mTimestampView.setText(mTimeFormat.format(message.getCreateTime()));
        }
        else {
            commonHolder.mTimestampView.setText(String.format("%1$s %2$s", mDateFormat.format(message.getCreateTime()), mTimeFormat.format(message.getCreateTime())));
        }
        // The numeric state becomes the drawable's level, and invalidate redraws the icon with it.
        commonHolder.mStateView.getDrawable().setLevel(message.getState());
        commonHolder.mStateView.invalidate();

        if (holder instanceof ViewHolderText) {
            ((ViewHolderText) holder).mTextView.setText(message.getContent());
        }
        else if (holder instanceof ViewHolderVoice) {
            final ViewHolderVoice voiceHolder = (ViewHolderVoice) holder;
            // The listener is replaced on each bind, so a recycled voice row plays the message it
            // currently shows.
            voiceHolder.mPlayButton.setOnClickListener(v -> playbackMessage(voiceHolder, message));
        }
    }

    @Override
    public int getItemCount() {
        // Goes through Common.nonNullCollection rather than calling size on mMessages directly,
        // which may still be null before update.
        return Common.nonNullCollection(mMessages).size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the String hash of the message's unique id, so it follows the message rather
        // than its position.
        return mMessages.get(position).getUniqueId().hashCode();
    }


    @Override
    public int getItemViewType(int position) {
        final Message message = mMessages.get(position);
        // message type 2 is a voice message, 1 a text message
        switch (message.getType()) {
            // Only type 2 yields a voice layout; type 1 and every other type render as text.
            case 2:
                return isOwnMessage(message) ? VIEW_TYPE_VOICE_OWN : VIEW_TYPE_VOICE_OTHER;
            case 1:
                return isOwnMessage(message) ? VIEW_TYPE_TEXT_OWN : VIEW_TYPE_TEXT_OTHER;
            default:
                return isOwnMessage(message) ? VIEW_TYPE_TEXT_OWN : VIEW_TYPE_TEXT_OTHER;

        }
    }

    /**
     * A message counts as own when its sender equals either of these two literals; every other
     * sender uses the "other" layouts.
     */
    private boolean isOwnMessage(Message message) {
        return "99".equals(message.getSender()) || "you".equals( message.getSender() );
    }
    public void update(List<Message> messages) {
        mMessages = messages;
        notifyDataSetChanged();
    }

    /**
     * The position must be valid for the current list; notifyItemRemoved updates only that row
     * instead of redrawing all.
     */
    public void removeItem (int position) {
        if (mMessages != null) {
            mMessages.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void removeAllItems () {
        if (mMessages != null) {
            mMessages.clear();
            notifyDataSetChanged();
        }
    }

    public List<Message> getMessages() {
        return mMessages;
    }

    public class ViewHolderCommon extends RecyclerView.ViewHolder {
        public View           mMessageWrapper;
        public View           viewForeground;
        public ImageView      mStateView;
        public TextView       mTimestampView;
        public RelativeLayout viewBackground;

        public ViewHolderCommon(View view) {
            super(view);
            viewBackground = view.findViewById(R.id.view_background);
            mStateView = view.findViewById(R.id.state);
            mTimestampView = view.findViewById(R.id.timestamp);
            mMessageWrapper = view.findViewById(R.id.message_wrapper);
            // viewForeground refers to the same view as mMessageWrapper.
            viewForeground = mMessageWrapper;

        }
    }

    public class ViewHolderText extends ViewHolderCommon {
        public TextView mTextView;

        public ViewHolderText(View view) {
            super(view);
            mTextView = view.findViewById(R.id.text);
        }
    }

    public class ViewHolderVoice extends ViewHolderCommon {
        public ProgressBar  mProgressView;
        public View mPlayButton;

        public ViewHolderVoice(View view) {
            super(view);
            mProgressView = view.findViewById(R.id.progress);
            mPlayButton = view.findViewById(R.id.play);
        }
    }
    
    /**
     * Sets up a fresh player for the message, with prepare() running synchronously so the duration
     * is known before the bar's maximum is set. It then starts a progress timer and finally starts
     * the audio.
     */
    private void playbackMessage(final ViewHolderVoice viewHolder, Message message) {
        try {
            // The previous player is stopped and released before it is replaced; after
            // releasePlayback it is null, so this branch only sees a live player.
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
            }
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The message content is parsed as the URI of the audio to play.
            mMediaPlayer.setDataSource(viewHolder.itemView.getContext(), Uri.parse(message.getContent()));
            mMediaPlayer.prepare();
            // The old timer is cancelled so that only one timer posts progress updates.
            if (mProgressTimer != null) {
                mProgressTimer.cancel();
                mProgressTimer.purge();
            }

            // The maximum is the duration in milliseconds, the same unit as getCurrentPosition; at
            // 2500 ms into a 5000 ms clip the bar is half full.
            viewHolder.mProgressView.setMax(mMediaPlayer.getDuration());
            mProgressTimer = new Timer("audio-playback-progress");
            // Ticks every 100 ms from the start, on the timer's own thread; each tick posts its
            // work to the row's view so the player and bar are touched on the main thread.
            mProgressTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    viewHolder.itemView.post(() -> {
                        // A posted tick can still run after releasePlayback has nulled the player,
                        // so it returns early.
                        if (mMediaPlayer == null) {
                            return;
                        }
                        viewHolder.mProgressView.setProgress(mMediaPlayer.getCurrentPosition());
                        // When playback has ended, the bar is filled, the timer stops itself and
                        // the player is released.
                        if (!mMediaPlayer.isPlaying()) {
                            viewHolder.mProgressView.setProgress(viewHolder.mProgressView.getMax());
                            releasePlayback();
                        }
                    });
                }
            }, 0, 100);
            // Posted ticks only run after this click handler returns, so they already see a
            // started player; otherwise the first isPlaying check would release it at once.
            mMediaPlayer.start();
        }
        catch (Exception e) {
            Log.e("Idem App", "Error starting playback", e);
            releasePlayback();
        }
    }

    private void releasePlayback() {
        if (mProgressTimer != null) {
            mProgressTimer.cancel();
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // A listener is added each time the adapter is attached, and playback stops once the
        // RecyclerView is detached from its window.
        recyclerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                releasePlayback();
            }
        });
    }
}
