package cn.syvilor.messenger.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.syvilor.messenger.R;

final class AccountListAdapter extends ArrayAdapter {
   final LoginActivity activity;

   public AccountListAdapter(final LoginActivity activity, Context context, Object[] objects) {
      super(context, R.layout.login_text_item, R.id.login_names,
            (Object[]) objects);
      this.activity = activity;
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      // A recycled row gets fresh listeners on every call, bound to the name it now shows, so a
      // reused view never acts on its previous name.
      View view = super.getView(position, convertView, parent);

      // when the email user name text view selected, set the email
      // value to the corresponding email edit box.
      final String nameString = (String) ((TextView) view
            .findViewById(R.id.login_names)).getText();
      view.setOnClickListener(new AccountSelectClickListener(this, nameString));

      // when the delete email user name icon selected, delete the
      // account
      View deleteImage = view
            .findViewById(R.id.login_delete);
      deleteImage
            .setOnClickListener(new AccountDeleteClickListener(this, nameString));

      return view;
   }
}
