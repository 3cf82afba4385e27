/*
 * Shows a one-to-one chat screen inside a tab stack. It finds the chat partner from the fragment
 * arguments or from shared managers, shows ChatHelper's messages in a reversed RecyclerView, and
 * sends new text through ConversationHelper and ChatHelper. The user's typing flag is written to
 * two Firebase paths, one under each user's conversation node, and a listener on the partner's
 * flag switches the header subtitle. EventBus events, received only between onStart and onStop,
 * refresh the list, adopt a newly created conversation, update the avatar or hide the menu after a
 * block. onCreateView must run before any event or tab callback, because those use the views and
 * otherUser that it sets.
 */
package com.ui.fragments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.casualhookup.android.R;
import com.chat.ChatHelper;
import com.chat.ConversationHelper;
import com.chat.FirebaseConversation;
import com.chat.FirebaseHookupsUser;
import com.chat.FirebaseMessage;
import com.zenmenia.Profile;
import com.zenmenia.ProfileImage;
import com.zenmenia.network.ProfileData;
import com.obvara.BlockUserEvent;
import com.obvara.ChatUserProfileUpdateEvent;
import com.obvara.ConversationsAddedEvent;
import com.obvara.MessagesFetchedEvent;
import com.obvara.NewMessageEvent;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.reflect.TypeToken;
import com.syvitra.AppUserManager;
import com.syvitra.MatchesManager;
import com.syvitra.SwipegameDataManager;
import com.network.APIRequest;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.ui.activities.MainMenuActivity;
import com.utils.NetworkImageWrapper;
import com.utils.Utils;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.obrora.CustomTextView;

import fr.arnaudguyon.tabstacker.TabStacker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements TabStacker's callbacks so the tab stack can tell this screen when it is shown or
 * hidden, and can let it handle Back first.
 */
public class ChatFragment extends BaseFragment implements TabStacker.TabStackInterface {

    int scrWidth              = 0;
    RecyclerView messagesRecyclerView;
    EmojiEditText messageInputView;
    ImageView emojiButton;
    View sendButton;
    ChatHelper chatHelper;
    MessagesAdapter adapter;
    EmojiPopup emojiPopup;
    Profile otherProfile;
    /**
     * One-shot two-second timer, since the interval equals the duration. Each non-empty text
     * change restarts it, so onFinish clears both of the user's typing flags two seconds after the
     * last change.
     */
    CountDownTimer typingTimer = new CountDownTimer(2000, 2000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            myTypingRef1.setValue(false);
            myTypingRef2.setValue(false);
        }
    };
    /**
     * Null while the two users have no stored conversation. sendMessage or
     * onConversationsAddedEvent sets it later, and several paths check it before writing typing or
     * last-seen state.
     */
    private FirebaseConversation conversation;
    /**
     * The chat partner. Every path through onCreateView that goes past the early return leaves it
     * non-null, and the event handlers, toolbar and typing paths dereference it.
     */
    private FirebaseHookupsUser otherUser;
    /**
     * For user "a" chatting with "b", this is conversations/a/b/usersTyping/a. The next field is
     * the mirror path under b's node, conversations/b/a/usersTyping/a.
     */
    DatabaseReference myTypingRef1;
    DatabaseReference myTypingRef2;
    /**
     * The partner's own flag, read from conversations/<other>/<me>/usersTyping/<other>.
     */
    DatabaseReference otherTypingRef;
    /**
     * Kept so that onDestroyView can detach exactly this listener.
     */
    ValueEventListener otherTypingListener;
    /**
     * onBindViewHolder gives this font to the Paint that measures message lines.
     */
    Typeface font;
    View dayTagView;
    TextView dayTagTextView;
    TextView isTypingView;
    TextView usernameView;
    View customToolbarView;
    ImageView profilePicture;
    /**
     * This screen draws its own toolbar and options menu from the layout while the activity's
     * action bar is hidden.
     */
    View fakeToolbar;
    View fakeMenuOverlay;
    View fakeMenu;
    TextView reportView;
    TextView blockView;
    View menuButton;
    View backButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        scrWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        View v = inflater.inflate(R.layout.chat_fragment_layout, container, false );
        // The conversation == null test skips re-reading the arguments when the view is rebuilt
        // for a fragment instance that already resolved its conversation.
        if (getArguments() != null && conversation == null) {
            // A profile argument takes priority, and ConversationHelper is asked for an existing
            // conversation with that user's id.
            otherProfile = (Profile) getArguments().getSerializable(".userProfileExtra");
            if (otherProfile != null) {
                otherUser = new FirebaseHookupsUser(otherProfile.getId(), otherProfile.getName(), otherProfile.getAvatar());
                conversation = ConversationHelper.getInstance().getConversationWithUserId(otherUser.id);
            }
            // Fallback to a conversation passed directly, used when there was no profile argument
            // or no known conversation for that profile.
            if (conversation == null) {
                conversation = (FirebaseConversation) getArguments().getSerializable(".conversationExtra");
            }
        }
        if (conversation != null) {
            chatHelper = new ChatHelper(getContext(), conversation);
            // The users map is keyed by user id, with the display name as its value (see
            // sendMessage). The first key that is not the current user's id becomes otherUser,
            // replacing any otherUser built from the profile argument.
            for (String id : conversation.users.keySet()) {
                if (id.equals(AppUserManager.getInstance().getProfile().getId())) {
                    continue;
                }
                otherUser = new FirebaseHookupsUser(id, conversation.users.get(id));
                break;
            }
        } else if (otherUser != null) { // otherUser != null
            // With no stored conversation yet, ChatHelper gets the id "<myId>&<otherId>", for
            // example "12&34". This is the same form sendMessage later uses for conversation.id.
            chatHelper = new ChatHelper(getContext(), AppUserManager.getInstance().getProfile().getId() + "&" + otherUser.id, otherUser);
        } else {
            // No one to chat with: the views are bound for Back, which closes this screen.
            inflate(v);
            getActivity().onBackPressed();
            return v;
        }
        // The profile is needed for the report and block labels. It is looked up in matched
        // profiles first, then in swipe game profiles, and only then requested from the server.
        if (otherUser != null && otherProfile == null) {
            if (MatchesManager.getInstance().getMatchedProfiles().containsKey(otherUser.id)) {
                otherProfile = MatchesManager.getInstance().getMatchedProfiles().get(otherUser.id);
            } else if (SwipegameDataManager.getInstance().getSwipegameProfiles().containsKey(otherUser.id)) {
                otherProfile = SwipegameDataManager.getInstance().getSwipegameProfiles().get(otherUser.id);
            } else {
                // fetch from server and update views.
                fetchProfileFromServer(otherUser.id);
            }
        }
        // Both typing refs are written together, so the flag appears under both users' nodes. For
        // user "12" and partner "34", the paths are conversations/12/34/... and
        // conversations/34/12/....
        myTypingRef1 = FirebaseDatabase.getInstance().getReference("conversations/" + AppUserManager.getInstance().getProfile().getId() + "/" + otherUser.id + "/usersTyping/" + AppUserManager.getInstance().getProfile().getId());
        myTypingRef2 = FirebaseDatabase.getInstance().getReference("conversations/" + otherUser.id + "/" + AppUserManager.getInstance().getProfile().getId() + "/usersTyping/" + AppUserManager.getInstance().getProfile().getId());
        otherTypingRef = FirebaseDatabase.getInstance().getReference("conversations/" + otherUser.id + "/" + AppUserManager.getInstance().getProfile().getId() + "/usersTyping/" + otherUser.id);
        // addValueEventListener returns the listener it registered, which is stored for removal in
        // onDestroyView.
        otherTypingListener = otherTypingRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                boolean isTyping = false;
                try {
                    // A missing value makes getValue return null. Unboxing that null throws, and
                    // the catch leaves isTyping false, so an absent flag reads as "not typing".
                    isTyping = dataSnapshot.getValue(Boolean.class);
                } catch (Exception e) {

                }
                if (isTypingView != null) {
                    // Shows the typing text while the partner's flag is true, and the
                    // tap-for-profile hint otherwise.
                    isTypingView.setText(isTyping ? R.string.typing : R.string.tap_for_profile);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // Views must be bound before setupUi and setupToolbar, because both use these fields
        // straight away.
        inflate(v);
        setupUi();
        ((MainMenuActivity)getActivity()).hideActionBar();
        fakeToolbar.setVisibility(View.VISIBLE);
        setupToolbar();

        return v;
    }

    /**
     * Issues GET api/v1/profiles/<id> with "with" set to images and distance. On success it stores
     * the profile and fills the menu labels. A failure is ignored, so report and block stay
     * inactive until a profile is known.
     */
    private void fetchProfileFromServer(String id) {
        Map<String, Object> params = new HashMap<>();
        String[] with = {"images", "distance"};
        params.put("with", with);
        APIRequest getProfileRequest = new APIRequest(Request.Method.GET, "api/v1/profiles/" + id, params, true);
        getProfileRequest.run(getContext(), new TypedAPIRequestListener<BaseResponse<ProfileData>>(new TypeToken<BaseResponse<ProfileData>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<ProfileData> response) {
                if (response.data.profile != null) {
                    otherProfile = response.data.profile;
                    // The labels are only set if the menu views are already bound when the
                    // response arrives.
                    if (reportView != null && blockView != null) {
                        reportView.setText(String.format(getString(R.string.report_x), otherProfile.getName()));
                        blockView.setText(String.format(getString(R.string.block_x), otherProfile.getName()));
                    }
                }

            }

            @Override
            public void onFailed(VolleyError error) {

            }
        });
    }

    /**
     * The picture comes from the first image of a matched profile, then from ConversationHelper's
     * cached URL for this user. Otherwise a placeholder is shown and a fetch is started, and
     * onProfileUrlAddedEvent sets the real picture when an update event for this id arrives.
     */
    private void setupToolbar() {
        if (getActivity() != null) {
            customToolbarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProfileFragment fragment = new ProfileFragment();
                    Bundle bundle = new Bundle();
                    // ProfileFragment receives only the partner's id, not the profile object.
                    bundle.putString(".userProfileIdExtra", otherUser.id);
                    fragment.setArguments(bundle);
                    ((MainMenuActivity)getActivity()).pushFragment(fragment);
                }
            });
            Profile p = MatchesManager.getInstance().getMatchedProfiles().get(otherUser.id);
            if (p != null && p.getImages() != null && !p.getImages().isEmpty()) {
                NetworkImageWrapper.setRoundImage(getContext(), p.getImages().get(0).getUrl(), profilePicture);
            } else {
                if (ConversationHelper.getInstance().getChatUserProfilePicture(otherUser.id) != null) {
                    NetworkImageWrapper.setRoundImage(getContext(), ConversationHelper.getInstance().getChatUserProfilePicture(otherUser.id), profilePicture);
                } else {
                    NetworkImageWrapper.setRoundImage(getContext(), R.drawable.placeholder_fullpic_avatar, profilePicture);
                    ConversationHelper.getInstance().fetchProfilePicture(getContext(), otherUser.id);
                }
            }
            // Prefers the matched profile's name. Otherwise it uses otherUser.name, which came
            // from the conversation's users map or the profile argument.
            if (p != null) {
                usernameView.setText(p.getName());
            } else {
                usernameView.setText(otherUser.name);
            }
        }
    }

    /**
     * Only looks views up. Listeners and contents are set in setupUi and setupToolbar.
     */
    private void inflate(View v) {
        messagesRecyclerView = v.findViewById(R.id.messages_recycler);
        messageInputView = v.findViewById(R.id.message_input);
        sendButton = v.findViewById(R.id.send_button);
        emojiButton = v.findViewById(R.id.emoji_button);
        dayTagView = v.findViewById(R.id.chat_day_tag);
        dayTagTextView = v.findViewById(R.id.day_text);
        customToolbarView = v.findViewById(R.id.chat_custom_toolbar_view);
        usernameView = v.findViewById(R.id.username);
        isTypingView = v.findViewById(R.id.typing_indicator);
        profilePicture = v.findViewById(R.id.profile_picture);
        fakeToolbar = v.findViewById(R.id.fake_toolbar);
        fakeMenuOverlay = v.findViewById(R.id.fake_menu_overlay);
        fakeMenu = v.findViewById(R.id.fake_options_menu);
        reportView = v.findViewById(R.id.profile_report);
        blockView = v.findViewById(R.id.profile_block);
        menuButton = v.findViewById(R.id.fake_menu_button);
        backButton = v.findViewById(R.id.fake_back_button);
    }

    private void setupUi() {
        dayTagView.setAlpha(0);
        // With a reversed layout, position 0 is drawn at the bottom. The adapter therefore treats
        // index 0 as the newest message and higher indexes as older messages shown above it.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        layoutManager.setStackFromEnd(true);
        messagesRecyclerView.setLayoutManager(layoutManager);
        setupChatList();
        // When the list's bottom edge moves up, for example because the keyboard opens, and the
        // newest message was fully visible in the previous layout, the list scrolls back to
        // position 0 after 100 ms so the newest message stays in view.
        messagesRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            int firstPos = -1;

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft,
                    int oldTop, int oldRight, int oldBottom) {
                LinearLayoutManager layoutManager = ((LinearLayoutManager) messagesRecyclerView.getLayoutManager());
                if (bottom < oldBottom && firstPos == 0) {
                    Log.d("SCROLLING DEBUG", "FIRST VISIBLE POSITION: " + firstPos);
                    messagesRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            messagesRecyclerView.scrollToPosition(0);
                        }
                    }, 100);
                }
                // Saved for the next layout pass, so the check above compares against the state
                // before the size change.
                firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage(messageInputView.getText().toString());
            }
        });
        // The popup is anchored to the activity's root layout and types into messageInputView. The
        // button icon switches between smiley and keyboard to show what a tap will bring up.
        emojiPopup = EmojiPopup.Builder.fromRootView(((MainMenuActivity)getActivity()).getRootLayout())
        .setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
            @Override
            public void onEmojiPopupDismiss() {
                emojiButton.setImageResource(R.drawable.smiley);
            }
        }).setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
            @Override
            public void onEmojiPopupShown() {
                emojiButton.setImageResource(R.drawable.keyboard);
            }
        }).build(messageInputView);
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (emojiPopup.isShowing()) {

                }
                emojiPopup.toggle();
            }
        });
        messageInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Typing is only announced while a conversation exists and the text is not empty.
                // For example, edits at 0 s and 1.5 s keep both flags true until about 3.5 s, when
                // typingTimer clears them.
                if (conversation != null && !Utils.isNullOrEmpty(editable.toString())) {
                    if (conversation != null) {
                        myTypingRef1.setValue(true);
                        myTypingRef2.setValue(true);
                        typingTimer.cancel();
                        typingTimer.start();
                    }
                }
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFakeMenu();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        // The overlay covers the screen behind the menu, so tapping outside the menu closes it.
        fakeMenuOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideFakeMenu();
            }
        });
        // If no profile is known yet, the labels stay as laid out until fetchProfileFromServer
        // fills them.
        if (otherProfile != null) {
            reportView.setText(String.format(getString(R.string.report_x), otherProfile.getName()));
            blockView.setText(String.format(getString(R.string.block_x), otherProfile.getName()));
        }
        reportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a profile these taps do nothing, because the report and block popups
                // need the profile object.
                if (otherProfile != null) {
                    Utils.showReportPopup(getActivity(), otherProfile, null);
                }
            }
        });
        blockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (otherProfile != null) {
                    Utils.showBlockPopup(getActivity(), otherProfile, null);
                }
            }
        });
    }

    /**
     * The menu and its overlay always change together. onBackPressed uses the overlay's visibility
     * as the "menu open" state.
     */
    private void showFakeMenu() {
        fakeMenu.setVisibility(View.VISIBLE);
        fakeMenuOverlay.setVisibility(View.VISIBLE);
    }

    private void hideFakeMenu() {
        fakeMenu.setVisibility(View.GONE);
        fakeMenuOverlay.setVisibility(View.GONE);
    }

    private void hideKeyboard() {
        if (messageInputView != null && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageInputView.getWindowToken(), 0);
        }
    }

    /**
     * The first call, or any call when the RecyclerView has lost its adapter, creates the adapter
     * and scroll listener. Later calls pass the fresh list to the existing adapter, which
     * announces only the new items at the front.
     */
    private void setupChatList() {
        if (adapter == null || messagesRecyclerView.getAdapter() == null) {
            adapter = new MessagesAdapter(chatHelper.getMessagesAsSortedList());
            messagesRecyclerView.setAdapter(adapter);
            messagesRecyclerView.scrollToPosition(0);
            messagesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // The day tag fades in when a drag starts and fades out when scrolling stops.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        dayTagFadeOut();
                    }
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        // With a reversed layout, the last visible position is the oldest message
                        // on screen, shown at the top, so the tag names that message's day.
                        int scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                        if (adapter.getMessages() != null && adapter.getItemCount() >= scrollPosition && scrollPosition >= 0) {
                            FirebaseMessage m = adapter.getMessages().get(scrollPosition);
                            dayTagFadeIn(m.timestamp);
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Keeps the tag text matched to the topmost row during the scroll. NO_POSITION
                    // means no rows are laid out, so there is nothing to show.
                    int lastVisiblePos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    if (lastVisiblePos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    FirebaseMessage m = adapter.getMessages().get(lastVisiblePos);
                    dayTagTextView.setText(Utils.getChatTagText(m.timestamp));
                    int lastVisibleScroll = ((LinearLayoutManager)messagesRecyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                    // When the oldest loaded message, the last index, is completely visible,
                    // ChatHelper is asked for the older messages.
                    if (lastVisibleScroll == adapter.getItemCount() - 1) {
                        chatHelper.fetchMessages(false);
                    }
                }
            });
        } else {
            adapter.updateMessages(chatHelper.getMessagesAsSortedList(), false);
        }

    }

    /**
     * Animates from the current alpha rather than from 0, so a fade interrupted half way continues
     * from where it stopped. Both fades take 300 ms.
     */
    private void dayTagFadeIn(final long timestamp) {
        if (dayTagView != null) {
            dayTagTextView.setText(Utils.getChatTagText(timestamp));
            ObjectAnimator animator = ObjectAnimator.ofFloat(dayTagView, "alpha", dayTagView.getAlpha(), 1f);
            animator.setDuration(300);
            animator.start();
        }
    }

    private void dayTagFadeOut() {
        if (dayTagView != null) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(dayTagView, "alpha", dayTagView.getAlpha(), 0f);
            animator.setDuration(300);
            animator.start();
        }
    }

    /**
     * Null, empty and whitespace-only text is ignored. The first message to a new partner builds
     * and stores the conversation, and later messages update the existing one before ChatHelper
     * sends the text.
     */
    public void sendMessage(String message) {
        if (!Utils.isNullOrEmpty(message) && message.trim().length() != 0) {
            if (conversation == null) {
                conversation = new FirebaseConversation();
                conversation.users = new HashMap<>();
                conversation.users.put(AppUserManager.getInstance().getProfile().getId(), AppUserManager.getInstance().getProfile().getName());
                conversation.users.put(otherUser.id, otherUser.name);
                conversation.id = AppUserManager.getInstance().getProfile().getId() + "&" + otherUser.id;
                // Seconds, not milliseconds: 1700000000123 ms becomes 1700000000.
                conversation.timestamp = System.currentTimeMillis() / 1000;
                conversation.lastMessage = message;
                conversation.usersTyping = new HashMap<>();
                conversation.usersTyping.put(AppUserManager.getInstance().getProfile().getId(), false);
                conversation.usersTyping.put(otherUser.id, false);
                ConversationHelper.getInstance().createConversation(conversation);
            } else {
                ConversationHelper.getInstance().updateConversation(conversation, message);
            }
            chatHelper.sendMessage(message);
            // Clearing the input fires afterTextChanged with empty text, which does not set the
            // typing flags again.
            messageInputView.setText("");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageAddedEvent(NewMessageEvent event) {
        // Only events for the open conversation are handled. Because the user is looking at the
        // new message, last-seen is updated straight away.
        if (conversation != null && event.conversationId.equals(conversation.id)) {
            setupChatList();
            messagesRecyclerView.scrollToPosition(0);
            if (conversation != null) {
                ConversationHelper.getInstance().updateLastSeen(conversation);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessagesFetchedEvent(MessagesFetchedEvent event) {
        // Keeps the topmost visible position across the refresh so the view does not jump.
        // The older page is added at the end of the list, not at the head that
        // setupChatList reports, so every row is rebound.
        int scrollPosition = ((LinearLayoutManager) messagesRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
        adapter.updateMessages(chatHelper.getMessagesAsSortedList(), true);
        messagesRecyclerView.scrollToPosition(scrollPosition);
    }

    /**
     * Adopts the conversation once one with this partner appears, if the screen opened without
     * one. The new ChatHelper's list then goes to the existing adapter through setupChatList.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConversationsAddedEvent(ConversationsAddedEvent event) {
        if (conversation == null && event.conversation.getOtherId().equals(otherUser.id)) {
            conversation = event.conversation;
            chatHelper = new ChatHelper(getContext(), conversation);
            setupChatList();
            messagesRecyclerView.scrollToPosition(0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProfileUrlAddedEvent(ChatUserProfileUpdateEvent event) {
        // The new URL is stored even if it is empty, but only a non-empty URL replaces the shown
        // picture.
        if (otherUser != null && otherUser.id.equals(event.id)) {
            otherUser.avatar = event.url;
            if (otherUser.avatar != null && !otherUser.avatar.equals("")) {
                NetworkImageWrapper.setRoundImage(getContext(), otherUser.avatar, profilePicture);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBlocked(BlockUserEvent event) {
        // Hiding the overlay means onBackPressed no longer treats the menu as open after this
        // partner is blocked.
        if (event.profileId != null && otherUser.id.equals(event.profileId)) {
            fakeMenuOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits event delivery to the time the
        // fragment is started.
        EventBus.getDefault().register(this);
        if (conversation != null) {
            ConversationHelper.getInstance().updateLastSeen(conversation);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Cancelling the timer and clearing both flags at once stops the partner from seeing a
        // stale typing state after the screen is left.
        if (typingTimer != null) {
            typingTimer.cancel();
        }
        if (conversation != null && myTypingRef1 != null) {
            myTypingRef1.setValue(false);
        }
        if (conversation != null && myTypingRef2 != null) {
            myTypingRef2.setValue(false);
        }
        if (conversation != null) {
            ConversationHelper.getInstance().updateLastSeen(conversation);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The typing listener is added with each view, so it goes with it.
        if (otherTypingRef != null) {
            otherTypingRef.removeEventListener(otherTypingListener);
        }
    }


    /**
     * Wraps text greedily into lines narrower than fitWidthPx. Words that fit are packed into
     * lines by processFitChunk, and wider words are first cut into character pieces. Empty text
     * still gives one empty line, because "".split yields [""], and onBindViewHolder relies on
     * having at least one line.
     */
    public List<String> splitWordsIntoStringsThatFit(String aTitleText, float fitWidthPx, Paint mTextPaint) {
        ArrayList<String> result = new ArrayList<>();
        ArrayList<String> workBuffer = new ArrayList<>();
        // The text is split at each single whitespace character, so newlines in the message become
        // word gaps, and two spaces in a row leave an empty chunk that is joined back as a double
        // space.
        String[] titleChunks = aTitleText.split("\\s"); // split on any space or whitespace
        for (String chunk : titleChunks) {
            // A word exactly as wide as the limit takes the else branch, where
            // splitIntoStringsThatFit returns it whole because that method uses <=.
            if (mTextPaint.measureText(chunk) < fitWidthPx) {
                processFitChunk(fitWidthPx, mTextPaint, result, workBuffer, chunk);
            } else {
                List<String> chunkChunks = splitIntoStringsThatFit(chunk, fitWidthPx, mTextPaint);
                for (String chunkChunk : chunkChunks) {
                    processFitChunk(fitWidthPx, mTextPaint, result, workBuffer, chunkChunk);
                }
            }
        }
        if (!workBuffer.isEmpty()) {
            result.add(TextUtils.join(" ", workBuffer));
        }
        return result;
    }

    /**
     * Cuts text into pieces narrower than fitWidthPx, one character at a time. For "abcdefg" at 10
     * px per character and a width of 35, it gives "abc", "def" and "g": when "abcd" reaches 40
     * px, "abc" is emitted and the next piece starts at "d".
     */
    private List<String> splitIntoStringsThatFit(String text, float fitWidthPx, Paint mTextPaint) {
        List<String> result;
        if (TextUtils.isEmpty(text) || mTextPaint.measureText(text) <= fitWidthPx) {
            result = Arrays.asList(text);
        } else {
            result = new ArrayList<>();
            int start = 0;
            for (int i = 1; i <= text.length(); i++) {
                String sub = text.substring(start, i);
                float swidth = mTextPaint.measureText(sub);
                if (swidth >= fitWidthPx) {
                    String fits = text.substring(start, i - 1);
                    result.add(fits);
                    start = i - 1;
                }
                if (i == text.length()) { // last remaining chunk
                    String fits = text.substring(start, i);
                    result.add(fits);
                }
            }
        }
        return result;
    }

    /**
     * Adds the chunk and measures the joined line. If the line reaches the width, the chunk is
     * taken back off, the rest is emitted as a finished line, and the chunk starts the next line.
     * For example, at a width of 100, "hello world" at 105 px emits "hello" and keeps "world".
     */
    private void processFitChunk(float fitWidthPx, Paint mTextPaint, ArrayList<String> result, ArrayList<String> workBuffer, String chunk) {
        workBuffer.add(chunk);
        String workText = TextUtils.join(" ", workBuffer);
        float workWidth = mTextPaint.measureText(workText);
        if (workWidth >= fitWidthPx) {
            workBuffer.remove(workBuffer.size() - 1);
            result.add(TextUtils.join(" ", workBuffer));
            workBuffer.clear();
            workBuffer.add(chunk);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (fakeMenuOverlay.getVisibility() == View.VISIBLE) {
            hideFakeMenu();
            return true;
        }
        return false;
    }

    @Override
    public void onTabFragmentPresented(TabStacker.PresentReason presentReason) {
        if (getActivity() != null) {
            ((MainMenuActivity)getActivity()).hideActionBar();
            fakeToolbar.setVisibility(View.VISIBLE);
        }
        setupToolbar();
    }

    @Override
    public void onTabFragmentDismissed(TabStacker.DismissReason dismissReason) {
        fakeToolbar.setVisibility(View.GONE);
        ((MainMenuActivity)getActivity()).showActionBar();
        hideKeyboard();
    }

    @Override
    public View onSaveTabFragmentInstance(Bundle bundle) {
        return null;
    }

    @Override
    public void onRestoreTabFragmentInstance(Bundle bundle) {

    }

    /**
     * Holds the sorted message list, newest first, and lays out each bubble by hand so the time
     * label sits beside or below the last text line.
     */
    private class MessagesAdapter extends RecyclerView.Adapter<MessageViewHolder> {

        private ArrayList<FirebaseMessage> messages;

        public MessagesAdapter(ArrayList<FirebaseMessage> messages) {
            this.messages = messages;
        }

        /**
         * Without shouldNotify, announces only the growth in size, as inserts at the front. For
         * example, going from 10 to 12 messages calls notifyItemInserted(0) and then (1). A zero
         * or negative difference announces nothing.
         */
        public void updateMessages(ArrayList<FirebaseMessage> messages, boolean shouldNotify) {
            int messagesCountDiff = messages.size() - this.messages.size();
            this.messages = messages;
            if (shouldNotify) {
                notifyDataSetChanged();
            } else {
                // notify new inserted items.
                for (int i = 0; i < messagesCountDiff; i ++) {
                    notifyItemInserted(i);
                }
            }
        }

        public ArrayList<FirebaseMessage> getMessages() {
            return messages;
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.chat_message_layout, parent, false);
            MessageViewHolder holder = new MessageViewHolder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            FirebaseMessage message = messages.get(position);
            // The day header is shown on the oldest message, or when the next index (the older
            // message drawn above) falls on another day. With the reversed layout, it therefore
            // sits above the first message of each day.
            if (position != getItemCount() - 1 && Utils.getChatTagText(message.timestamp).equals(Utils.getChatTagText(messages.get(position + 1).timestamp))) {
                holder.messageHeader.setVisibility(View.GONE);
            } else {
                holder.headerText.setText(Utils.getChatTagText(message.timestamp));
                holder.messageHeader.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.messageHeader.getLayoutParams();
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                lp.height = (int) getResources().getDimension(R.dimen.chat_date_indicator_height);
                holder.messageHeader.setLayoutParams(lp);
            }
            // The current user's messages sit on the right in a red bubble with a left margin. The
            // partner's messages sit on the left in a white bubble with a right margin.
            if (message.sender.equals(AppUserManager.getInstance().getProfile().getId())) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.messageLayout.getLayoutParams();
                lp.gravity = Gravity.RIGHT;
                // A larger gap appears above a bubble when the older message above it is from the
                // other side. A smaller gap is used within one sender's run and above the oldest
                // message.
                if (position != getItemCount() - 1 && ! messages.get(position + 1).sender.equals(AppUserManager.getInstance().getProfile().getId())) {
                    lp.topMargin = (int) getResources().getDimension(R.dimen.chat_bubble_large_vertical_spacing);
                } else {
                    lp.topMargin = (int) getResources().getDimension(R.dimen.chat_bubble_small_vertical_spacing);
                }
                lp.leftMargin = (int) getResources().getDimension(R.dimen.chat_message_get_margin);
                lp.rightMargin = 0;
                holder.messageLayout.setLayoutParams(lp);
                holder.messageLayout.setBackgroundResource(R.drawable.chat_bubble_red);
                holder.messageText.setTextColor(ContextCompat.getColor(getContext(), R.color.off_white));
                holder.messageHour.setTextColor(ContextCompat.getColor(getContext(), R.color.off_white));
            } else {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.messageLayout.getLayoutParams();
                lp.gravity = Gravity.LEFT;

                if (position != getItemCount() - 1 && messages.get(position + 1).sender.equals(AppUserManager.getInstance().getProfile().getId())) {
                    lp.topMargin = (int) getResources().getDimension(R.dimen.chat_bubble_large_vertical_spacing);
                } else {
                    lp.topMargin = (int) getResources().getDimension(R.dimen.chat_bubble_small_vertical_spacing);
                }
                lp.leftMargin = 0;
                lp.rightMargin = (int) getResources().getDimension(R.dimen.chat_message_get_margin);
                holder.messageLayout.setLayoutParams(lp);
                holder.messageLayout.setBackgroundResource(R.drawable.chat_bubble_white);
                holder.messageText.setTextColor(ContextCompat.getColor(getContext(), R.color.black_brown));
                holder.messageHour.setTextColor(ContextCompat.getColor(getContext(), R.color.black_brown));
            }
            Paint paint = new Paint();
            paint.setTextSize(getResources().getDimension(R.dimen.chat_message_text_size));
            paint.setTypeface(font);
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The widest text line is the screen width minus the list margins on both sides, the
            // opposite-side margin and the bubble's padding on both sides. For example, 1080 −
            // 2·32 − 120 − 2·24 = 848 px.
            float messageViewWidthMax = metrics.widthPixels - 2 * getResources().getDimension(R.dimen.message_list_margin) - getResources().getDimension(R.dimen.chat_message_get_margin) - 2 * getResources().getDimension(R.dimen.chat_message_bubble_lateral_padding);
            List<String> strings = splitWordsIntoStringsThatFit(message.content, messageViewWidthMax, paint);
            // The TextView receives explicit line breaks, so its wrapping matches the lines
            // measured here.
            holder.messageText.setText(TextUtils.join("\n", strings));
            int lineCount = strings.size();
            String lastLine = strings.get(lineCount - 1);
            Rect textBounds = new Rect();
            // Measures the last line as drawn with the same Paint, to decide whether the time
            // label fits next to it.
            paint.getTextBounds(lastLine, 0, lastLine.length(), textBounds);
            int width = textBounds.width();
             // If the last line leaves at least the extra-padding width free, the time aligns with
             // the bottom of the text, beside the last line. A one-line message also gets extra
             // right padding so the time has room. Otherwise the time goes below the text.
             if (width < messageViewWidthMax - getResources().getDimension(R.dimen.chat_message_extra_padding)) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.messageHour.getLayoutParams();
                // Rows are recycled, so the rule from a previous bind is removed before the new
                // rule is added.
                lp.removeRule(RelativeLayout.BELOW);
                lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.message);
                holder.messageHour.setLayoutParams(lp);
                int normalPadding = (int) getResources().getDimension(R.dimen.chat_message_normal_padding);
                int extraPadding = (int) getResources().getDimension(R.dimen.chat_message_extra_padding);
                if (lineCount == 1) {
                    holder.messageText.setPadding(normalPadding, normalPadding, extraPadding, normalPadding);
                } else {
                    holder.messageText.setPadding(normalPadding, normalPadding, normalPadding, normalPadding);
                }
            } else {
                // they're on two separate lines
                 RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.messageHour.getLayoutParams();
                 lp.removeRule(RelativeLayout.ALIGN_BOTTOM);
                 lp.addRule(RelativeLayout.BELOW, R.id.message);
                 holder.messageHour.setLayoutParams(lp);
            }
            holder.messageHour.setText(Utils.getMessageHourMinute(message.timestamp));
        }

        @Override
        public int getItemCount() {
            // Treats a null list as empty, so the RecyclerView shows no rows.
            return messages == null ? 0 : messages.size();
        }
    }

    /**
     * Caches the row views looked up inside one message layout, so each bind reuses them.
     */
    private class MessageViewHolder extends RecyclerView.ViewHolder {
        View messageHeader;
        TextView headerText;
        View messageLayout;
        CustomTextView messageText;
        TextView messageHour;

        public MessageViewHolder(View itemView) {
            super(itemView);
            messageHeader = itemView.findViewById(R.id.message_header);
            headerText = itemView.findViewById(R.id.day_text);
            messageLayout = itemView.findViewById(R.id.message_layout);
            messageText = itemView.findViewById(R.id.message);
            messageHour = itemView.findViewById(R.id.time);
        }
    }
}
