/*
 * Makes controls that are drawn inside one host view reachable by screen readers and the keyboard,
 * as separate virtual nodes. Controls supplies the count, host-local bounds, labels, selection and
 * activation, and each index serves as a virtual id. The host must pass hover events to hover()
 * and key events to key(). It can draw a focus ring from focusBounds() and should call selected()
 * or changed() when controls change. Every focus change and click goes through performAction, and
 * send() delivers the events through the host's parent.
 */
package com.garretro.takeandjam;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.Button;

final class PerformanceAccessibility extends AccessibilityNodeProvider {
  /**
   * Indices run from 0 to count() - 1. An empty bounds rectangle hides that control from every
   * path here.
   */
  interface Controls {
    int count();

    Rect bounds(int index);

    String label(int index);

    boolean selected(int index);

    void activate(int index);

    /**
     * Hit-tests with the coordinates truncated to ints. Override it for hit areas that are not
     * rectangles.
     */
    default boolean contains(int index, float x, float y) {
      return bounds(index).contains((int) x, (int) y);
    }
  }

  private final View host;
  private final Controls controls;
  private final AccessibilityManager manager;
  /**
   * -1 means none. Otherwise each field holds a control index.
   */
  private int accessibilityFocus = -1;
  private int keyboardFocus = -1;
  private int hovered = -1;

  PerformanceAccessibility(View host, Controls controls) {
    this.host = host;
    this.controls = controls;
    this.manager =
        host.getContext().getSystemService(AccessibilityManager.class);
  }

  @Override
  public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualId) {
    // The host node lists only controls with non-empty bounds as its children.
    if (virtualId == View.NO_ID) {
      AccessibilityNodeInfo result = AccessibilityNodeInfo.obtain(host);
      host.onInitializeAccessibilityNodeInfo(result);
      for (int i = 0; i < controls.count(); i++) {
        if (!controls.bounds(i).isEmpty()) {
          result.addChild(host, i);
        }
      }
      return result;
    }
    // Ids that are out of range or hidden return no node.
    if (virtualId < 0 || virtualId >= controls.count()) {
      return null;
    }
    Rect bounds = controls.bounds(virtualId);
    if (bounds.isEmpty()) {
      return null;
    }
    AccessibilityNodeInfo result = AccessibilityNodeInfo.obtain();
    result.setSource(host, virtualId);
    result.setParent(host);
    result.setPackageName(host.getContext().getPackageName());
    result.setClassName(Button.class.getName());
    result.setContentDescription(controls.label(virtualId));
    result.setEnabled(host.isEnabled());
    result.setClickable(true);
    result.setFocusable(true);
    result.setSelected(controls.selected(virtualId));
    result.setAccessibilityFocused(accessibilityFocus == virtualId);
    result.setFocused(host.hasFocus() && keyboardFocus == virtualId);
    result.setBoundsInParent(bounds);
    Rect visible = new Rect();
    // intersect clips bounds to the visible part, so the screen bounds below use the clipped
    // rectangle.
    result.setVisibleToUser(host.getLocalVisibleRect(visible)
        && bounds.intersect(visible));
    int[] location = new int[2];
    host.getLocationOnScreen(location);
    // Shifts to screen coordinates, for example (10,10,50,50) inside a host at (100,200) becomes
    // (110,210,150,250).
    bounds.offset(location[0], location[1]);
    result.setBoundsInScreen(bounds);
    result.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
    // Each focus kind offers either focus or clear, never both, depending on whether this id holds
    // it.
    result.addAction(accessibilityFocus == virtualId
        ? AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
        : AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS);
    result.addAction(keyboardFocus == virtualId
        ? AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_FOCUS
        : AccessibilityNodeInfo.AccessibilityAction.ACTION_FOCUS);
    return result;
  }

  @Override
  public AccessibilityNodeInfo findFocus(int focus) {
    // Any request other than accessibility focus is answered from keyboard focus.
    int id = focus == AccessibilityNodeInfo.FOCUS_ACCESSIBILITY
        ? accessibilityFocus
        : keyboardFocus;
    return id >= 0 ? createAccessibilityNodeInfo(id) : null;
  }

  @Override
  public boolean performAction(int virtualId, int action, Bundle arguments) {
    if (virtualId == View.NO_ID) {
      return host.performAccessibilityAction(action, arguments);
    }
    // Hidden or out-of-range controls, and every control while the host is disabled, reject all
    // actions.
    if (virtualId < 0
        || virtualId >= controls.count()
        || controls.bounds(virtualId).isEmpty()
        || !host.isEnabled()) {
      return false;
    }
    if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
      // Focusing the id that already has focus fails. Otherwise the previous id is cleared before
      // the new one is announced.
      if (accessibilityFocus == virtualId) {
        return false;
      }
      int previous = accessibilityFocus;
      accessibilityFocus = virtualId;
      if (previous >= 0) {
        send(previous, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
      }
      host.invalidate();
      send(virtualId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
      return true;
    }
    if (action == AccessibilityNodeInfo.ACTION_FOCUS) {
      // Keyboard focus moves only if the host itself takes real focus. If the host refuses, the
      // virtual focus stays where it was.
      if (!host.requestFocus()) {
        return false;
      }
      keyboardFocus = virtualId;
      host.invalidate();
      send(virtualId, AccessibilityEvent.TYPE_VIEW_FOCUSED);
      return true;
    }
    if (action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
      if (accessibilityFocus != virtualId) {
        return false;
      }
      accessibilityFocus = -1;
      host.invalidate();
      send(virtualId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
      return true;
    }
    // No event is sent here, unlike clearing accessibility focus.
    if (action == AccessibilityNodeInfo.ACTION_CLEAR_FOCUS) {
      if (keyboardFocus != virtualId) {
        return false;
      }
      keyboardFocus = -1;
      host.invalidate();
      return true;
    }
    if (action == AccessibilityNodeInfo.ACTION_CLICK) {
      controls.activate(virtualId);
      send(virtualId, AccessibilityEvent.TYPE_VIEW_CLICKED);
      return true;
    }
    return false;
  }

  /**
   * Active only while touch exploration is on. The first control whose area contains the point
   * wins, and HOVER_EXIT clears it. Enter for the new control is sent before exit for the old one.
   * Returns true if the pointer was or is over a control.
   */
  boolean hover(MotionEvent event) {
    if (manager == null
        || !manager.isEnabled()
        || !manager.isTouchExplorationEnabled()) {
      return false;
    }
    int previous = hovered;
    hovered = -1;
    if (event.getActionMasked() != MotionEvent.ACTION_HOVER_EXIT) {
      for (int i = 0; i < controls.count(); i++) {
        if (controls.contains(i, event.getX(), event.getY())) {
          hovered = i;
          break;
        }
      }
    }
    if (hovered != previous) {
      if (hovered >= 0) {
        send(hovered, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
      }
      if (previous >= 0) {
        send(previous, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
      }
    }
    return previous >= 0 || hovered >= 0;
  }

  boolean key(int key, KeyEvent event) {
    if (key == KeyEvent.KEYCODE_DPAD_CENTER
        || key == KeyEvent.KEYCODE_ENTER
        || key == KeyEvent.KEYCODE_SPACE) {
      // With no keyboard focus, activation goes to control 0.
      int id = keyboardFocus >= 0 ? keyboardFocus : 0;
      // Repeated key events are consumed without activating again.
      return event.getRepeatCount() > 0
          || performAction(id, AccessibilityNodeInfo.ACTION_CLICK, null);
    }
    if (key != KeyEvent.KEYCODE_DPAD_LEFT
        && key != KeyEvent.KEYCODE_DPAD_RIGHT
        && key != KeyEvent.KEYCODE_DPAD_UP
        && key != KeyEvent.KEYCODE_DPAD_DOWN) {
      return false;
    }
    // Left and up step backward, right and down step forward. With no focus, the search starts at
    // 0 in either direction. Controls that refuse focus are skipped, and there is no wrap at
    // either end. For example, from focus 2 moving right with control 3 hidden, focus lands on 4.
    int step = key == KeyEvent.KEYCODE_DPAD_LEFT
        || key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
    int id = keyboardFocus < 0 ? 0 : keyboardFocus + step;
    for (; id >= 0 && id < controls.count(); id += step) {
      if (performAction(id, AccessibilityNodeInfo.ACTION_FOCUS, null)) return true;
    }
    return false;
  }

  /**
   * Accessibility focus takes precedence. Keyboard focus counts only while the host is focused,
   * and an empty Rect means nothing is focused.
   */
  Rect focusBounds() {
    int id = accessibilityFocus >= 0
        ? accessibilityFocus : host.hasFocus() ? keyboardFocus : -1;
    return id < 0 ? new Rect() : controls.bounds(id);
  }

  void selected(int id) {
    changed();
    send(id, AccessibilityEvent.TYPE_VIEW_SELECTED);
  }

  void changed() {
    ViewParent parent = host.getParent();
    if (parent != null) {
      parent.notifySubtreeAccessibilityStateChanged(
          host, host, AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE);
    }
  }

  /**
   * Sends nothing when the host is detached or accessibility is off. The event names the virtual
   * control as its source.
   */
  private void send(int id, int type) {
    ViewParent parent = host.getParent();
    if (parent == null || manager == null || !manager.isEnabled()) {
      return;
    }
    AccessibilityEvent event = AccessibilityEvent.obtain(type);
    event.setPackageName(host.getContext().getPackageName());
    event.setClassName(Button.class.getName());
    event.setContentDescription(controls.label(id));
    event.setEnabled(host.isEnabled());
    event.setSource(host, id);
    parent.requestSendAccessibilityEvent(host, event);
  }
}
