/*
 * Per-row delete-icon handler that removes the account whose name the row showed, by calling
 * LoginActivity.removeNamedAccount with the adapter's activity.
 */
package cn.syvilor.messenger.activity;

import android.view.View;

final class AccountDeleteClickListener implements View.OnClickListener {
   final AccountListAdapter adapter;
   private final String name;

   AccountDeleteClickListener(final AccountListAdapter adapter, final String name) {
      this.adapter = adapter;
      this.name = name;
   }

   @Override
   public final void onClick(View v) {
      LoginActivity.removeNamedAccount(adapter.activity, name);
   }
}
