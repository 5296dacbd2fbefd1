/*
 * Collects a recipient name, email, message and schedule date and returns them to the calling
 * activity as result extras. onCreate looks up the views, fills them from the launching intent's
 * extras, and wires the buttons and the message watcher. The date picker writes scheduleDate
 * through dateSetListener, and the button label is refreshed each time. submitForm validates the
 * inputs, puts the non-empty values into the result with RESULT_OK and finishes. Clear resets the
 * fields and the date to now, while cancel finishes without setting a result.
 */
package com.tortetor.billing;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.resources.DimenIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import com.tortetor.utils.TorteTor;

import dialogs.DatePickerFragment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class ShopifyRecipientActivity extends AppCompatActivity
{
    /**
     * Form values read from the inputs on submit; after submitForm an empty entry is stored as
     * null.
     */
    String recipientName;
    String recipientEmail;
    String recipientMessage;
    /**
     * Stays null only when the launching extras could not be read; clearForm, the picker and valid
     * extras all set it.
     */
    Date scheduleDate;

    EditText nameInput;
    EditText emailInput;
    EditText confirmEmailInput;
    EditText messageInput;
    Button dateButton;
    Button clearButton;
    Button sendButton;
    Button cancelButton;



    void close()
    {
        finish();
    }



    void toggleSoftKeyboard()
    {
        // The same toggle is used when a line break is typed, so the Enter key hides the keyboard
        // if it is showing.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }



    public boolean isValidEmail(String email)
    {
        // Uses the platform's email regex on the whole string, so surrounding spaces make it fail.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }



    void clearForm()
    {
        recipientName = null;
        recipientEmail = null;
        recipientMessage = null;
        // Clearing puts the date back to the current moment rather than null, so the label always
        // shows a date.
        scheduleDate = Calendar.getInstance().getTime();

        // Every view update is posted to the UI thread. Emptying messageInput re-fires its
        // watcher, which finds nothing to trim.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(scheduleDate);

                DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
                format.setTimeZone(calendar.getTimeZone());
                dateButton.setText(format.format(calendar.getTime()));
                nameInput.setText("");
                emailInput.setText("");
                confirmEmailInput.setText("");
                messageInput.setText("");
            }
        });
    }



    void submitForm()
    {
        recipientName = nameInput.getText().toString();
        recipientEmail = emailInput.getText().toString();
        recipientMessage = messageInput.getText().toString();

        if (recipientEmail.toLowerCase().equals(confirmEmailInput.getText().toString().toLowerCase()) == false)
        {
            TorteTor.showMessageDialog(this, "EmailMismatch");
            return;
        }

        // An empty email skips the format check.
        if (recipientEmail.equals("") == false &&  isValidEmail(recipientEmail) == false)
        {
            TorteTor.showMessageDialog(this, "InvalidEmailAddress");
            return;
        }

        // A name requires both email and message. With no name, all three may be empty, and the
        // result then carries no extras.
        if (recipientName.equals("") == false && (recipientEmail.equals("") || recipientMessage.equals("")))
        {
            TorteTor.showMessageDialog(this, "MissingInformation");
            return;
        }

        Intent resultIntent = new Intent();

        // The schedule date is only returned together with a name. For example, an email and
        // message with no name produce no "scheduleDate" extra.
        if (recipientName.equals("") == true)
        {
            recipientName = null;
        }
        else
        {
            resultIntent.putExtra("recipientName", recipientName);

            if (scheduleDate != null)
            {
                // Sent as epoch milliseconds, matching the long that onCreate reads back.
                resultIntent.putExtra("scheduleDate", scheduleDate.getTime());
            }
        }

        if (recipientEmail.equals("") == true)
        {
            recipientEmail = null;
        }
        else
        {
            resultIntent.putExtra("recipientEmail", recipientEmail);
        }

        if (recipientMessage.equals("") == true)
        {
            recipientMessage = null;
        }
        else
        {
            resultIntent.putExtra("recipientMessage", recipientMessage);
        }

        // Only this path sets RESULT_OK. close finishes without setResult, so the caller sees the
        // default canceled result.
        setResult(RESULT_OK, resultIntent);
        finish();
    }



    final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            Calendar calendar = Calendar.getInstance();

            // month is zero-based as DatePicker reports it. Hours and minutes keep the current
            // time of day, because only the date fields are set.
            calendar.set(year, month, day);
            scheduleDate = calendar.getTime();
            DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
            format.setTimeZone(calendar.getTimeZone());
            dateButton.setText(format.format(calendar.getTime()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both window tweaks are guarded so the view setup below still runs without an action bar
        // or window.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().hide();
        }

        if (getWindow() != null)
        {
            getWindow().setNavigationBarColor(this.getColor(DimenIds.navigationBarColor));
        }

        setContentView(LayoutIds.activityShopifyRecipient);

        // The lookups must come before the extras block below, which writes into these views.
        clearButton = (Button) findViewById(ViewIds.clearButton);
        sendButton = (Button) findViewById(ViewIds.sendButton);
        cancelButton = (Button) findViewById(ViewIds.cancelButton);

        nameInput = (EditText) findViewById(ViewIds.nameInput);
        emailInput = (EditText) findViewById(ViewIds.emailInput);
        confirmEmailInput = (EditText) findViewById(ViewIds.confirmEmailInput);
        messageInput = (EditText) findViewById(ViewIds.messageInput);
        dateButton = (Button) findViewById(ViewIds.dateButton);
        // A picker restored after recreation gets its listener back.
        DatePickerFragment datePicker = (DatePickerFragment) getSupportFragmentManager().findFragmentByTag("datePicker");
        if (datePicker != null) datePicker.setOnDateSetListener(dateSetListener);

        dateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Calendar afterCalendar = Calendar.getInstance();
                Calendar datePickerCalendar = Calendar.getInstance();

                // Dates can be picked from today up to 90 days ahead
                afterCalendar.add(Calendar.DAY_OF_MONTH, 90);

                // Passes the current time in milliseconds twice, then the same time plus 90 days.
                DatePickerFragment dialogFragment = new DatePickerFragment(datePickerCalendar.getTime().getTime(), datePickerCalendar.getTime().getTime(), afterCalendar.getTime().getTime());
                dialogFragment.setOnDateSetListener(dateSetListener);

                // The tag "datePicker" must match the findFragmentByTag lookup above, or a
                // recreated picker loses its listener.
                dialogFragment.show(getSupportFragmentManager(), "datePicker");
            }
        });



        Bundle extras = getIntent().getExtras();

        try
        {
            // If there are no extras, this call throws and the empty catch leaves every field
            // null. The date then falls back to today below.
            recipientName = extras.getString("recipientName");
            recipientEmail = extras.getString("recipientEmail");
            recipientMessage = extras.getString("recipientMessage");
            scheduleDate = new Date(extras.getLong("scheduleDate"));

            // getLong returns 0 for a missing key, so any value under one second is treated as
            // absent and replaced by now.
            if (scheduleDate.getTime() < 1000)
            {
                scheduleDate = new Date();
            }
        }
        catch (Exception e)
        {

        }

        Calendar c = Calendar.getInstance();
        c.setTime(new Date());

        // scheduleDate is still null only when the extras could not be read. In that case the
        // label shows today from c, but scheduleDate itself stays null until a date is picked or
        // the form is cleared.
        if (scheduleDate != null)
        {
            Calendar otherCalendar = Calendar.getInstance();
            otherCalendar.setTime(scheduleDate);
            DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
            format.setTimeZone(otherCalendar.getTimeZone());
            dateButton.setText(format.format(otherCalendar.getTime()));
        }
        else
        {
            DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
            format.setTimeZone(c.getTimeZone());
            dateButton.setText(format.format(c.getTime()));
        }

        if (recipientName != null) nameInput.setText(recipientName);
        if (recipientEmail != null)
        {
            emailInput.setText(recipientEmail);
            // The email is copied into the confirm field too, so a prefilled form passes the match
            // check in submitForm.
            confirmEmailInput.setText(recipientEmail);
        }

        if (recipientMessage != null)
        {
            messageInput.setText(recipientMessage);
        }

        // The watcher is added after the prefill, so only edits made from here on are trimmed or
        // checked.
        messageInput.addTextChangedListener(new TextWatcher()
        {
            // Scanning from the end, only the last line break is deleted before returning. The
            // deletion fires this callback again, so each further break is removed in turn, and
            // each one toggles the keyboard.
            public void afterTextChanged(Editable s)
            {
                // A typed line break is removed and toggles the keyboard instead
                for (int i=s.length()-1; i >= 0; i--)
                {
                    if (s.charAt(i) == '\n')
                    {
                        s.delete(i, i+1);
                        toggleSoftKeyboard();
                        return;
                    }
                }

                // Messages are limited to 140 characters
                if (s.length() > 140)
                {
                    // Line breaks are handled first, so the length check only runs on text with
                    // none left.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            messageInput.clearFocus();
                            // Keeps the first 140 characters. For example, 141 become 140. The
                            // setText fires the watcher again, but 140 is not over the limit, so
                            // the loop stops.
                            messageInput.setText(s.subSequence(0, 140));
                            TorteTor.showMessageDialog(ShopifyRecipientActivity.this, "TooLong");
                        }
                    });
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
        });

        sendButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                submitForm();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                clearForm();
            }
        });

        // Cancel discards edits without validating them.
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                close();
            }
        });
    }
}
