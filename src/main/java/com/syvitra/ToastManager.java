package com.syvitra;

import com.obvara.ShowToastEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Singleton class used for queueing toast messages and posting them for display.
 */
public class ToastManager {
    
    /**
     * Singleton instance of the ToastManager class.
     */
    private static final ToastManager ourInstance = new ToastManager();

    /**
     * FIFO queue with the next toast at index 0.
     */
    private ArrayList<String> toastQueue = new ArrayList<>();

    /**
     * Gets the singleton instance.
     * @return Singleton instance of the ToastManager class.
     */
    public static ToastManager getInstance() {
        return ourInstance;
    }

    private ToastManager() {
    
    }
    
    public void addToast(String text) {
        toastQueue.add(text);
    }

    public void popToast() {
        if (!toastQueue.isEmpty()) {
            toastQueue.remove(0);
        }
    }

    public void triggerToast() {
        if (!toastQueue.isEmpty()) {
            // Posts only the head and removes it. Each call shows one toast, and an empty queue
            // posts nothing.
            EventBus.getDefault().post(new ShowToastEvent(toastQueue.get(0)));
            popToast();
        }
    }

    public ArrayList<String> getToastQueue() {
        // Returns the live queue, so changes made by callers affect this manager.
        return toastQueue;
    }
}
