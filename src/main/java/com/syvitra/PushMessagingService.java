package com.syvitra;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obvara.NewMatchEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

/**
 * Receives the app's push messages. Their data holds "url", "type" and "receiver", the keys a
 * notification also puts in the extras that BaseActivity.parseDeeplink reads. A "match" push
 * posts NewMatchEvent with its url, and the activity showing queues the match toast.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if ("match".equals(data.get("type"))) {
            EventBus.getDefault().post(new NewMatchEvent(data.get("url")));
        }
    }
}
