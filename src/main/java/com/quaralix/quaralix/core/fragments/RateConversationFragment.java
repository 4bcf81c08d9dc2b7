/*
 * Shows a like/unlike strip for one conversation, and the strip stays hidden until it is needed.
 * On view creation it reads the conversation id, the placeholder view id and an optional title
 * from its arguments. It hides both its own container and the activity's placeholder, then fetches
 * the conversation, and fades the strip in only if that conversation is closed and unrated.
 * Tapping an icon records the icon's tag, redraws both icons and posts the rating. Success hides
 * the strip; failure sets lastTryFailed, so the close button sends the same choice once more while
 * hiding.
 */
package com.quaralix.quaralix.core.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaralix.quaralix.MainApp;
import com.quaralix.quaralix.R;
import com.quaralix.quaralix.models.Conversation;
import com.quaralix.quaralix.models.ConversationFeedback;
import com.quaralix.quaralix.network.APIBackend;
import com.quaralix.quaralix.network.LTCallback;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import retrofit.RetrofitError;

public class RateConversationFragment extends BasicFragment {

    /**
     * Bundle keys shared by newInstance and onViewCreated; the conversation id uses the literal
     * key "conversation_id" in both places, so the two must change together.
     */
    private static final String PLACEHOLDER_RES_ID = "PLACEHOLDER_RES_ID";
    private static final String FEEDBACK_TITLE = "FEEDBACK_TITLE";

    private static final String LOG_TAG = RateConversationFragment.class.getSimpleName();

    private ImageView imageGood;
    private ImageView imageBad;
    private TextView rateMessage;
    private Long conversationId;
    /**
     * Starts as NONE so both icons draw unselected until the server answers; it is then replaced
     * by the fetched rating or by the tag of the tapped icon.
     */
    private ConversationFeedback selectedFeedback = ConversationFeedback.NONE;
    private int placeholderResId;
    private View container;
    /**
     * Set true by a failed send and false by a successful one; closeListener reads it to decide
     * whether to retry.
     */
    private boolean lastTryFailed;
    private String feedbackTitle;

    /**
     * Shared by both icons; the tag set in onViewCreated tells which icon was tapped, so any new
     * icon needs its own ConversationFeedback tag.
     */
    private View.OnClickListener setFeedback = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectedFeedback = (ConversationFeedback) v.getTag();
            refreshIcons();
            sendFeedback();
        }
    };

    /**
     * hide runs before the retry; a successful retry calls hide again, and a failed one shows the
     * error toast and keeps lastTryFailed true.
     */
    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hide();
            if (lastTryFailed) {
                sendFeedback();
            }
        }
    };

    /**
     * GOOD gives a filled like with an unselected unlike, BAD gives the reverse, and NONE leaves
     * both unselected; any other value, null included, leaves the icons as they were.
     */
    private void refreshIcons() {
        if (selectedFeedback == ConversationFeedback.GOOD) {
            imageGood.setImageResource(R.drawable.ic_like);
            imageBad.setImageResource(R.drawable.ic_unlike_unselected);
        } else if (selectedFeedback == ConversationFeedback.BAD) {
            imageGood.setImageResource(R.drawable.ic_like_unselected);
            imageBad.setImageResource(R.drawable.ic_unlike);
        } else if (selectedFeedback == ConversationFeedback.NONE) {
            imageGood.setImageResource(R.drawable.ic_like_unselected);
            imageBad.setImageResource(R.drawable.ic_unlike_unselected);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments() is used without a check, so the fragment must be built through
        // newInstance or given arguments another way.
        conversationId = getArguments().getLong("conversation_id", 0);
        placeholderResId = getArguments().getInt(PLACEHOLDER_RES_ID, 0);
        feedbackTitle = getArguments().getString(FEEDBACK_TITLE);

        container = view.findViewById(R.id.container);
        container.setVisibility(View.GONE);
        // The placeholder lives in the host activity's layout, not in this fragment's view, so it
        // is looked up through getActivity(); it is hidden together with the container so nothing
        // shows before show().
        getActivity().findViewById(placeholderResId).setVisibility(View.GONE);
        imageGood = (ImageView) view.findViewById(R.id.image_good);
        imageBad = (ImageView) view.findViewById(R.id.image_bad);
        imageGood.setTag(ConversationFeedback.GOOD);
        imageBad.setTag(ConversationFeedback.BAD);
        imageGood.setOnClickListener(setFeedback);
        imageBad.setOnClickListener(setFeedback);

        rateMessage = (TextView) view.findViewById(R.id.rate_message);
        rateMessage.setText(feedbackTitle != null ? feedbackTitle : getString(R.string.was_it_helpful));
        View close = view.findViewById(R.id.close);
        close.setOnClickListener(closeListener);
        // Runs last because its callback calls refreshIcons and show, which need the icons and the
        // container found above.
        initializeFeedback();
    }

    /**
     * conversationId and placeholderResId are unboxed by putLong and putInt, so both must be
     * non-null.
     */
    public static RateConversationFragment newInstance(
            Long conversationId,
            String feedbackTitle,
            Integer placeholderResId) {
        RateConversationFragment fragment = new RateConversationFragment();
        Bundle args = new Bundle();
        args.putLong("conversation_id", conversationId);
        args.putInt(PLACEHOLDER_RES_ID, placeholderResId);
        args.putString(FEEDBACK_TITLE, feedbackTitle);
        fragment.setArguments(args);
        return fragment;
    }

    private void initializeFeedback() {
        // Loads the stored rating so an already rated conversation shows its choice without
        // prompting; the empty finishLoading and failure overrides replace LTCallback's own
        // handling, so a failed load stays silent and the strip stays hidden.
        APIBackend.getConversation(conversationId, new LTCallback<Conversation>(getActivity()) {
            @Override
            public void processData(Conversation data) {
                selectedFeedback = data.getConversationFeedback();
                Log.d(LOG_TAG, "Found feedback: " + selectedFeedback);
                refreshIcons();
                // Both conditions must hold: for example, a closed conversation rated GOOD shows a
                // filled like icon, but the strip stays hidden.
                if ((selectedFeedback == ConversationFeedback.NONE ) && data.isClosed()) {
                    show();
                }
            }

            @Override
            public void finishLoading() {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    private void sendFeedback() {
        // With a null selection nothing is sent and lastTryFailed keeps its value.
        if (selectedFeedback != null) {
            APIBackend.rateConversation(conversationId, selectedFeedback, new LTCallback<Object>(getActivity()) {
                @Override
                public void processData(Object data) {
                    lastTryFailed = false;
                    // The answer may come after the screen is left, so the toast uses the application.
                    Toast.makeText(MainApp.getContext(), R.string.thank_you, Toast.LENGTH_SHORT).show();
                    hide();
                }

                @Override
                public void finishLoading() {

                }

                @Override
                public void failure(RetrofitError error) {
                    // Unlike the load callback, this keeps LTCallback's default failure handling
                    // before adding its own flag and toast.
                    super.failure(error);
                    lastTryFailed = true;
                    Toast.makeText(MainApp.getContext(), R.string.error_sending_feedback, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_rate_conversation;
    }

    @Override
    public String getTitle() {
        return "";
    }

    public void show() {
        // The container is null before onViewCreated, and isAdded is false once the fragment is
        // detached, when getActivity() may be null.
        if (container != null && isAdded()) {
            getActivity().findViewById(placeholderResId).setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.FadeInDown).duration(300).playOn(container);
        }
    }

    public void hide() {
        if (container != null && isAdded()) {
            // The views are set GONE only in onAnimationEnd so the fade-up plays on a visible
            // container; its 300 ms duration matches show.
            YoYo.with(Techniques.FadeOutUp).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    container.setVisibility(View.GONE);
                    getActivity().findViewById(placeholderResId).setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).duration(300).playOn(container);
        }
    }

    /**
     * True only while both the placeholder and the container are visible, as after show and before
     * the end of hide's animation.
     */
    public boolean isShowing() {
        return getActivity().findViewById(placeholderResId).getVisibility() == View.VISIBLE &&
                container.getVisibility() == View.VISIBLE;
    }

    /**
     * Only later sends use the new id; initializeFeedback runs from onViewCreated alone, so this
     * does not reload the stored rating.
     */
    public void setConversationId(Long conversationId) {
        this.conversationId = conversationId;
    }

}
