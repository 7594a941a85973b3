/*
 * Finishes the held PrefActivity whenever the view it listens on is clicked.
 */
package kr.teltevex.magnifier;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
  final PrefActivity activity;

  FinishClickListener(PrefActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    activity.finish();
  }
}
