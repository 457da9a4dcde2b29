package com.master.pkmaster.support;

import android.view.View;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Scales, and optionally fades, children by their distance from the middle.
 */
public class PickerLayoutManager extends LinearLayoutManager {
  private final float scaleFactor;

  private final float scaleDistance;
  private final boolean alphaEnabled;

  private OnItemCenteredListener centerListener;

  /**
   * A child scaleDistance (a fraction of half the width) or further from the middle is scaled by
   * 1 - scaleFactor, a centred one by 1; with alphaEnabled its alpha follows its scale.
   */
  protected PickerLayoutManager(float scaleFactor, float scaleDistance, boolean alphaEnabled) {
    super(null);
    this.scaleFactor = scaleFactor;
    this.scaleDistance = scaleDistance;
    this.alphaEnabled = alphaEnabled;
  }

  public interface OnItemCenteredListener {
    void onItemCentered(View view);
  }

  @Override
  public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
    // Only when getOrientation() is HORIZONTAL does the super call run and scales refresh; otherwise 0 is
    // returned.
    if (getOrientation() == HORIZONTAL) {
      int orientationDelta = super.scrollHorizontallyBy(dx, recycler, state);
      updateChildScales();
      return orientationDelta;
    }
    return 0;
  }

  @Override
  public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
    super.onLayoutChildren(recycler, state);
    updateChildScales();
  }

  private void updateChildScales() {
    // Example: getWidth() = 1000 gives a centre of 500; scaleDistance 0.5 gives a range of 250; with
    // scaleFactor 0.4 a centred child gets 1.0, one 125 off gets 0.8, and any child 250 or more
    // away stays at 0.6.
    float centerFromStart = getWidth() / 2.0f;
    float scaleDistanceFromCenter = scaleDistance * centerFromStart;

    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      float childCenter = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2.0f;
      float coefficient = -1.0f * scaleFactor * Math.min(scaleDistanceFromCenter, Math.abs(centerFromStart - childCenter)) / scaleDistanceFromCenter + 1.0f;
      child.setScaleX(coefficient);
      child.setScaleY(coefficient);
      if (alphaEnabled) {
        child.setAlpha(coefficient);
      }
    }
  }

  @Override
  public void onScrollStateChanged(int state) {
    super.onScrollStateChanged(state);
    if (state == RecyclerView.SCROLL_STATE_IDLE && centerListener != null) {
      // Picks the child with the largest scaleY; strict < keeps the first of equal ones.
      int closestViewIndex = 0;
      float closestViewScaleY = 0;
      for (int i = 0; i < getChildCount(); i++) {
        if (closestViewScaleY < getChildAt(i).getScaleY()) {
          closestViewScaleY = getChildAt(i).getScaleY();
          closestViewIndex = i;
        }
      }

      centerListener.onItemCentered(getChildAt(closestViewIndex));
    }
  }
}
