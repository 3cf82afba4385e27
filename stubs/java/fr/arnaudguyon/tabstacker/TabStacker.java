package fr.arnaudguyon.tabstacker;

/*
 * Stand-in for the TabStacker library (fr.arnaudguyon.tabstacker), which no registry serves.
 * Written from its callers in this app (MainMenuActivity and the fragments of its tabs), with only
 * the members they call.
 *
 * Each tab, named by a string, has its own stack of fragments in one container of the support
 * FragmentManager. The fragments of the tabs not shown are hidden, not destroyed. Within a tab a
 * new fragment is added over the ones below, which stay in place. Transactions are committed
 * asynchronously (but for clearTabStack), and the fragments are told at once why they are
 * presented or dismissed: a new fragment hears onTabFragmentPresented(NEW_FRAGMENT) before it is
 * attached. The AnimationSet
 * arguments (always null in this app) are not played.
 */

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.AnimationSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabStacker {

    public enum PresentReason {
        NEW_FRAGMENT,
        RESTORING_STACK,
        BACK,
        POP
    }

    public enum DismissReason {
        REPLACED,
        OVERLAPPED,
        LEAVING_STACK,
        BACK,
        CLEARING_STACK,
        POP
    }

    /**
     * Every fragment given to a TabStacker must implement this.
     */
    public interface TabStackInterface {
        void onTabFragmentPresented(PresentReason presentReason);

        void onTabFragmentDismissed(DismissReason dismissReason);

        View onSaveTabFragmentInstance(Bundle outState);

        void onRestoreTabFragmentInstance(Bundle savedInstanceState);
    }

    private final FragmentManager fragmentManager;
    private final int containerId;
    private final Map<String, ArrayList<Fragment>> stacks = new HashMap<>();
    private String currentTabName;

    public TabStacker(FragmentManager fragmentManager, @IdRes int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    /**
     * The stacks are not saved with the activity (nothing here saves them), so none can be
     * rebuilt. The fragments the FragmentManager brought back into the container would lie under
     * the new tabs, so they are removed before their views are made.
     */
    public void restoreInstance(Bundle savedInstanceState) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != null && fragment.getId() == containerId) {
                transaction.remove(fragment);
            }
        }
        transaction.commitNowAllowingStateLoss();
    }

    public String getCurrentTabName() {
        return currentTabName;
    }

    /**
     * Hides the current tab and shows the named one. Returns false when that tab has no
     * fragment yet: it is the current tab all the same, ready for replaceFragment.
     */
    public boolean switchToTab(String tabName) {
        if (!tabName.equals(currentTabName)) {
            ArrayList<Fragment> leaving = currentStack();
            if (!leaving.isEmpty()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                for (Fragment fragment : leaving) {
                    transaction.hide(fragment);
                }
                commit(transaction);
                dismiss(top(leaving), DismissReason.LEAVING_STACK);
            }
            currentTabName = tabName;
            ArrayList<Fragment> shown = currentStack();
            if (!shown.isEmpty()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                for (Fragment fragment : shown) {
                    transaction.show(fragment);
                }
                commit(transaction);
                present(top(shown), PresentReason.RESTORING_STACK);
            }
        }
        return !currentStack().isEmpty();
    }

    /**
     * Puts the fragment in the place of the current tab's top fragment. On an empty tab, as this
     * app calls it, the fragment becomes the tab's root.
     */
    public void replaceFragment(Fragment fragment, AnimationSet animationSet) {
        checkFragmentInterface(fragment);
        ArrayList<Fragment> stack = currentStack();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment replaced = null;
        if (!stack.isEmpty()) {
            replaced = stack.remove(stack.size() - 1);
            transaction.remove(replaced);
        }
        stack.add(fragment);
        transaction.add(containerId, fragment);
        commit(transaction);
        if (replaced != null) {
            dismiss(replaced, DismissReason.REPLACED);
        }
        present(fragment, PresentReason.NEW_FRAGMENT);
    }

    /**
     * Pushes the fragment on the current tab's stack.
     */
    public void addFragment(Fragment fragment, AnimationSet animationSet) {
        checkFragmentInterface(fragment);
        ArrayList<Fragment> stack = currentStack();
        Fragment overlapped = top(stack);
        stack.add(fragment);
        commit(fragmentManager.beginTransaction().add(containerId, fragment));
        if (overlapped != null) {
            dismiss(overlapped, DismissReason.OVERLAPPED);
        }
        present(fragment, PresentReason.NEW_FRAGMENT);
    }

    /**
     * The top fragment of the current tab, or null when it has none.
     */
    public Fragment getCurrentTopFragment() {
        return top(currentStack());
    }

    /**
     * Removes every fragment of the current tab, top first. They hear CLEARING_STACK while still
     * attached; then the removal is carried out at once, because the app adds the same root
     * fragment again right after, and the FragmentManager forgets the container of a fragment
     * whose removal was still pending when it was added.
     */
    public void clearTabStack() {
        ArrayList<Fragment> stack = currentStack();
        List<Fragment> cleared = new ArrayList<>(stack);
        stack.clear();
        for (int i = cleared.size() - 1; i >= 0; i--) {
            dismiss(cleared.get(i), DismissReason.CLEARING_STACK);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : cleared) {
            transaction.remove(fragment);
        }
        commit(transaction);
        fragmentManager.executePendingTransactions();
    }

    /**
     * Pops the current tab's top fragment. Returns false, and does nothing, when only its root
     * (or nothing) is left.
     */
    public boolean onBackPressed() {
        ArrayList<Fragment> stack = currentStack();
        if (stack.size() < 2) {
            return false;
        }
        Fragment popped = stack.remove(stack.size() - 1);
        commit(fragmentManager.beginTransaction().remove(popped));
        dismiss(popped, DismissReason.BACK);
        present(top(stack), PresentReason.BACK);
        return true;
    }

    /**
     * Pops every fragment of the current tab above its root, top first, and returns how many went.
     * With presentRoot, the root then hears onTabFragmentPresented(POP).
     */
    public int popToTop(boolean presentRoot) {
        ArrayList<Fragment> stack = currentStack();
        List<Fragment> popped = new ArrayList<>();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        while (stack.size() > 1) {
            Fragment fragment = stack.remove(stack.size() - 1);
            transaction.remove(fragment);
            popped.add(fragment);
        }
        if (popped.isEmpty()) {
            return 0;
        }
        commit(transaction);
        for (Fragment fragment : popped) {
            dismiss(fragment, DismissReason.POP);
        }
        if (presentRoot) {
            present(top(stack), PresentReason.POP);
        }
        return popped.size();
    }

    private ArrayList<Fragment> currentStack() {
        ArrayList<Fragment> stack = stacks.get(currentTabName);
        if (stack == null) {
            stack = new ArrayList<>();
            stacks.put(currentTabName, stack);
        }
        return stack;
    }

    private static Fragment top(List<Fragment> stack) {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * The stacks are not part of the saved state (see restoreInstance), so a commit after the
     * activity saved its state loses nothing.
     */
    private void commit(FragmentTransaction transaction) {
        transaction.commitAllowingStateLoss();
    }

    private static void present(Fragment fragment, PresentReason presentReason) {
        ((TabStackInterface) fragment).onTabFragmentPresented(presentReason);
    }

    private static void dismiss(Fragment fragment, DismissReason dismissReason) {
        ((TabStackInterface) fragment).onTabFragmentDismissed(dismissReason);
    }

    private static void checkFragmentInterface(Fragment fragment) {
        if (!(fragment instanceof TabStackInterface)) {
            throw new RuntimeException(fragment.getClass().getName() + " must implement TabStacker.TabStackInterface");
        }
    }
}
