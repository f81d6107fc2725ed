/*
 * Sends either a buddy invitation or an offer from an editable text dialog. Without a "text" extra
 * it prefills an invitation; OK runs SendInvite, which posts the message and, on HTTP 200, removes
 * the invited entry from AddBuddyActivity.adapter, sets RESULT_OK and closes. With "text" present
 * the header changes to the offer title, and OK finishes PlaylistActivity.activity if it is set
 * and runs SendOffer. The OK button is disabled on tap, and only a failed invitation re-enables
 * it.
 */
package com.talmevan.musicenglish.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talmevan.musicenglish.asynctasks.Authorization;
import com.talmevan.musicenglish.asynctasks.SendOffer;
import com.talmevan.musicenglish.helpers.DialogWindowSize;
import com.talmevan.musicenglish.helpers.JointChatHistoryUnit;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class SendInviteActivity extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sendinvite);
		DialogWindowSize.setDialogWindowSize(this);
		
	    final Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
	    final Button btn_ok = (Button) findViewById(R.id.btn_ok);
	    final EditText et_text = (EditText) findViewById(R.id.et_text);
	    
	    String text;
	    text = getResources().getString(R.string.i_want_to);
	    // The presence of the "text" extra selects offer mode. The same test is repeated in the OK
	    // handler, so the two checks must stay in step.
	    if(getIntent().getExtras().getString("text")!=null){
	    	text = getIntent().getExtras().getString("text");
	    	TextView tv = (TextView)findViewById(R.id.tv_header);
	    	tv.setText(getResources().getString(R.string.make_offer));
	    }
	    et_text.setText(text);
	    
	    btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SendInviteActivity.this.finish();
			}
	     });
	    
	    btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabling the button before starting a task stops a double tap from sending
				// twice.
				if(v.isEnabled()){
				v.setEnabled(false);
	    	  if(getIntent().getExtras().getString("text")==null){
	  			new SendInvite(et_text.getText().toString()).execute();
	  		  }else{
				if (PlaylistActivity.activity != null) {
					PlaylistActivity.activity.finish();
				}
	  			new SendOffer(SendInviteActivity.this, et_text.getText().toString()).execute();
	  		  }
				}
			}
	     });
	    
	}
	class SendInvite extends AsyncTask<String, String, Boolean> {
		private ProgressDialog dialog;
		String message = "";
		/**
		 * sent holds the real outcome. doInBackground returns true on every path, so onPostExecute
		 * relies on sent and not on its argument.
		 */
		Boolean sent = false;
		SendInvite(String message){
			this.message=message;
		}
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(SendInviteActivity.this);
			// Non-cancelable, so the user cannot dismiss it while the request is running.
			dialog.setCancelable(false);
			dialog.setMessage(getResources().getString(R.string.sending_data));
			dialog.show();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if(sent){	
				// "position" must be a decimal string indexing the invited entry in
				// AddBuddyActivity.adapter, and that entry is removed.
				int position = Integer.parseInt(getIntent().getExtras().getString("position"));
					Toast.makeText(SendInviteActivity.this, getResources().getString(R.string.your_invitation_has_been_sent), Toast.LENGTH_LONG).show();
					AddBuddyActivity.adapter.remove(AddBuddyActivity.adapter.getItem(position));
					SendInviteActivity.this.setResult(RESULT_OK);
			}
			else{
				Toast.makeText(SendInviteActivity.this, getResources().getString(R.string.check_your_connection), Toast.LENGTH_LONG).show();
				findViewById(R.id.btn_ok).setEnabled(true);
				// Returning here skips finish, so the user can retry with the text still in place.
				return;
			}
			SendInviteActivity.this.finish();
		}
		@Override
		protected Boolean doInBackground(String... args) {
			DefaultHttpClient httpclient = new DefaultHttpClient(Authorization.TIMEOUT_PARAMS);
			// The "id" extra must be a decimal string, and it is parsed outside the try block.
			Long hisId = Long.parseLong(getIntent().getExtras().getString("id"));
			Long myId = JointActivity.me.getId();
			HttpPost httppost = new HttpPost("http://invite-server.example/send_invite");
			HttpResponse response;
			StringEntity entity;
			try {
				// The message is added to local chat history before the request is sent. Its
				// timestamp packs two digits each of year, month, day, hour, minute and second
				// into one number.
				if(JointMessagesActivity.history!=null&&JointMessagesActivity.history.get(hisId)!=null){
					DateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
					Date dt = new Date();
					Long date= Long.parseLong(dateFormat.format(dt));
					JointMessagesActivity.history.get(hisId).getChatHistory().add(new JointChatHistoryUnit(message, myId, date, null, null, true));
				}
				
				// The body has the form "myId%hisId%message" in UTF-8, for example "12%34%hello".
				entity = new StringEntity(
						myId + "%" + hisId + "%"
						+ message, "UTF-8");
				httppost.setEntity(entity);
				response = httpclient.execute(httppost);
				// Only status 200 counts as sent. Any other code, or any exception, leaves sent
				// false.
				if(response.getStatusLine().getStatusCode()==200){
					sent=true;
				}
			} catch (Exception e) {
			}
			return true;
		}
	}
}
