/*
 * Shows a form that collects user details, built at load time from a configured list of field
 * specs, and sends the entered values to the push provider when that provider can store user data.
 * Each spec is a colon-separated triple of type, key and hint. Each usable spec adds one text
 * input plus one error label, and the input's tag holds the spec's index so later passes can find
 * the spec again. Submitting validates every field, gathers the values into a Dictionary keyed by
 * the spec keys and saves them. Success or skipping is reported to the analytics manager and
 * closes the screen, while a failed save opens a retry dialog.
 */
package com.altero.pugpig.ui.userdetailscapture;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.RunnableWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

public class UserDetailsViewController extends AppCompatViewController
{
    /**
     * Specs read from the Fields config entry; replaced in viewDidLoad and indexed by each input's
     * tag.
     */
    private ArrayList<String> fieldSpecs = new ArrayList<String>();
    /**
     * True only when the Allow Skip config entry is present and true; it controls the skip button
     * and the error dialog's skip option.
     */
    private boolean canSkip;

    public UserDetailsViewController()
    {
        super(R.layout.userdetails);
    }

    private void buildUserDetailsFields(LinearLayout userDetailFields)
    {
        // 8 density-independent units, used as bottom padding under each error label.
        int errorSpacing = (int) PPTheme.currentTheme().scaleToDisplayDensity(8);

        // Counts every spec, including ones that yield no view, so a tag always equals the spec's
        // index; for example, specs ["bad", "email:mail:Email"] give the email field tag 1.
        int tag = 0;
        for (String spec : fieldSpecs)
        {
            View field = fieldFromFieldSpec(spec);

            if (field != null)
            {
                field.setTag(tag);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                field.setLayoutParams(lp);

                // Fields and error labels are added in pairs; validateUserDetails and
                // dictionaryFromUserDetails step by two and read the label at i + 1, so the
                // container must hold only these pairs.
                userDetailFields.addView(field);

                TextView errorText = PPTheme.currentTheme().labelWithName("UserDetails.Fields", 12, PPTheme.currentTheme().colorForKey("UserDetails.Fields.BackgroundColor"));
                errorText.setTextColor(PPTheme.currentTheme().colorForKey("UserDetails.Fields.TextErrorColor"));
                errorText.setLines(1);
                // INVISIBLE rather than GONE keeps the label's line reserved, so showing an error
                // does not shift the fields below it.
                errorText.setVisibility(View.INVISIBLE);
                errorText.setPadding(0, 0, 0, errorSpacing);

                userDetailFields.addView(errorText);
            }

            tag++;
        }
    }

    /**
     * Walks the even children, which are the inputs, finds each one's spec through its tag and
     * stores the typed text under the spec's second part; an empty form or a missing container
     * yields an empty Dictionary.
     */
    private Dictionary dictionaryFromUserDetails()
    {
        Dictionary userDetails = new Dictionary();

        if (view() != null)
        {
            ViewGroup userDetailFields = (ViewGroup) view().findViewById(R.id.userdetails_fields);
            if (userDetailFields != null)
            {
                for (int i = 0; i < userDetailFields.getChildCount(); i += 2)
                {
                    View field = userDetailFields.getChildAt(i);

                    String fieldSpec = fieldSpecs.get((Integer) field.getTag());
                    String[] s = fieldSpec.split(":");

                    if (s.length == 3)
                    {
                        String fieldType = s[0].toLowerCase(Locale.getDefault());
                        // The key is the second part, while fieldFromFieldSpec uses the third part
                        // as the hint: "email:mail:Your email" stores its value under mail.
                        String fieldKey = s[1];

                        // Uses the same type list as fieldFromFieldSpec, so every child built as
                        // an EditText is read; empty text is still stored, as an empty string.
                        if (Arrays.asList(new String[] {"text", "email", "password", "number", "phone"}).contains(fieldType))
                        {
                            EditText editText = (EditText) field;
                            userDetails.setObject(editText.getText().toString(), fieldKey);
                        }
                    }
                }
            }
        }

        return userDetails;
    }

    /**
     * Returns null for a spec that does not have exactly three parts or has an unknown type; the
     * caller then adds neither an input nor an error label.
     */
    private View fieldFromFieldSpec(String fieldSpec)
    {
        String[] fieldSpecParts = fieldSpec.split(":");

        if (fieldSpecParts.length == 3)
        {
            String fieldType = fieldSpecParts[0].toLowerCase(Locale.getDefault());
            // The third part is used only as the hint; the value is saved under the second part.
            String fieldKey = fieldSpecParts[2];

            if (Arrays.asList(new String[] {"text", "email", "password", "number", "phone"}).contains(fieldType))
            {
                EditText text = new EditText(getContext());
                PPTheme.styleEditText(text, "UserDetails.Fields.", 0, 12, Color.WHITE);
                text.setSingleLine();
                text.setHint(fieldKey);

                // A text field keeps the default EditText input type.
                switch (fieldType)
                {
                    case "password":
                        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        break;

                    case "email":
                        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        break;

                    case "number":
                        text.setInputType(InputType.TYPE_CLASS_NUMBER);
                        break;

                    case "phone":
                        text.setInputType(InputType.TYPE_CLASS_PHONE);
                        break;
                }

                return text;
            }
        }

        return null;
    }

    /**
     * Saving works only when the app's push provider also implements PPUserData; otherwise null is
     * returned.
     */
    private PPUserData getUserDetailsDataProvider()
    {
        PPUserData dataProvider = null;

        KGPushProvider pushProvider = ((AppDelegate) Application.delegate()).pushProvider;

        if (pushProvider != null && pushProvider instanceof PPUserData)
            dataProvider = (PPUserData) pushProvider;

        return dataProvider;
    }

    /**
     * Has no body, so every field starts empty.
     */
    private void prepopulateUserDetailFields()
    {
    }

    private void skipUserDetails()
    {
        // Reports the skip before closing the screen.
        KGAnalyticsManager.sharedInstance().trackUserDataCaptureSkipped();

        dismissViewController();
    }

    private void submitUserDetails()
    {
        // Invalid input leaves the form open with its error labels shown.
        if (validateUserDetails())
        {
            final Dictionary userDetails = dictionaryFromUserDetails();

            PPUserData dataProvider = getUserDetailsDataProvider();
            // With no provider, valid input is neither saved nor reported, and the form stays
            // open.
            if (dataProvider != null)
            {
                dataProvider.saveUserData(userDetails, new RunnableWith<Exception>()
                {
                    @Override
                    public void run(Exception error)
                    {
                        // A failed save keeps the form open and shows the retry dialog.
                        if (error != null)
                            showUserDetailsError(error);
                        else
                        {
                            KGAnalyticsManager.sharedInstance().trackUserDataCapture();

                            dismissViewController();
                        }
                    }
                }
                );
            }
        }
    }

    private boolean validateUserDetails()
    {
        boolean validated = true;

        Pattern emailPattern = Pattern.compile("^[A-Za-z0-9._%+-]+@([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])(\\.([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9]))+$");

        if (view() != null)
        {
            ViewGroup userDetailFields = (ViewGroup) view().findViewById(R.id.userdetails_fields);
            if (userDetailFields != null)
            {
                // Every field is checked even after one fails, so each field's error label is
                // updated in a single pass.
                for (int i = 0; i < userDetailFields.getChildCount(); i += 2)
                {
                    View field = userDetailFields.getChildAt(i);

                    String fieldSpec = fieldSpecs.get((Integer) field.getTag());
                    String[] s = fieldSpec.split(":");

                    String errorMessage = null;

                    if (s.length == 3)
                    {
                        String fieldType = s[0].toLowerCase(Locale.getDefault());

                        if (fieldType.equals("email"))
                        {
                            EditText editText = (EditText) field;
                            if (!emailPattern.matcher(editText.getText()).matches())
                            {
                                errorMessage = PPStringUtils.get(R.string.pugpig_error_userdetails_bad_email);
                            }
                        }
                        else if (fieldType.equals("password"))
                        {
                            EditText editText = (EditText) field;
                            // A password only has to be non-empty; types other than email and
                            // password are not checked.
                            if (editText.getText().length() == 0)
                            {
                                errorMessage = PPStringUtils.get(R.string.pugpig_error_userdetails_bad_password);
                            }
                        }
                    }

                    TextView errorText = (TextView) userDetailFields.getChildAt(i + 1);

                    // Clears the label on success so an earlier message does not linger.
                    errorText.setText(errorMessage != null ? errorMessage : "");
                    errorText.setVisibility(errorMessage != null ? View.VISIBLE : View.INVISIBLE);


                    validated &= (errorMessage == null);
                }
            }
        }

        return validated;
    }

    // Errors

    private void showUserDetailsError(final Exception error)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(PPStringUtils.get(R.string.pugpig_title_userdetails_failed));

        alertDialogBuilder.setMessage(PPStringUtils.get(R.string.pugpig_error_userdetails_failed));

        // Retry only closes the dialog and keeps the entered values, so the user can submit again.
        alertDialogBuilder.setPositiveButton(PPStringUtils.get(R.string.pugpig_button_userdetailsretry), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        // This skip option is added only when canSkip is false; choosing it reports the error to
        // analytics and closes the form.
        if (!canSkip)
        {
            alertDialogBuilder.setNegativeButton(PPStringUtils.get(R.string.pugpig_button_userdetailsskip), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    KGAnalyticsManager.sharedInstance().trackUserDataCaptureFailedWithError(error);

                    dismissViewController();
                }
            });
        }

        alertDialogBuilder.show();
    }

    // Motion

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Any touch, on a field or elsewhere, hides the soft keyboard before normal dispatch.
        PPWindowUtils.hideKeyboard(this);

        return super.dispatchTouchEvent(ev);
    }

    // Overrides

    @SuppressWarnings("unchecked")
    @Override
    public void init()
    {
        super.init();

        // Locks orientation according to the theme key.
        PPTheme.currentTheme().setOrientation(this, "UserDetails.LockOrientation");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void viewDidLoad()
    {
        PPTheme theme = PPTheme.currentTheme();

        int highlightColor = theme.colorForKey("UserDetails.BackgroundColor");

        // Theme this view

        findViewById(R.id.container).setBackgroundColor(highlightColor);

        // Build list of fields we want to capture information about

        Dictionary userDetailsParameters = PPConfig.sharedConfig().userDetails();
        // Unchecked cast; the config entry is expected to be a list of spec strings.
        fieldSpecs = (ArrayList<String>) userDetailsParameters.objectForKey("Fields");

        if (fieldSpecs == null)
            fieldSpecs = new ArrayList<String>(); // Always allocate some sort of empty list

        // The presence check avoids reading a bool for a missing key.
        canSkip = userDetailsParameters.objectForKey("Allow Skip") != null && userDetailsParameters.boolForKey("Allow Skip");

        // Theme and set up the header

        int headerColor = theme.colorForKey("UserDetails.Header.BackgroundColor");
        view().findViewById(R.id.userdetails_title_container).setBackgroundColor(headerColor);

        TextView titleText = (TextView) view().findViewById(R.id.userdetails_title);

        // Look if there is a logo to be used instead of the text
        @SuppressLint("DiscouragedApi") int id = getResources().getIdentifier("userdetailslogo", "drawable", getPackageName());
        // The drawable is looked up by name at run time; an id of 0 means there is no
        // userdetailslogo drawable, so the text title is styled instead, and otherwise the image
        // replaces the title.
        if (id != 0)
        {
            titleText.setVisibility(View.GONE);

            ImageView titleImage = (ImageView) view().findViewById(R.id.userdetails_title_image);
            titleImage.setImageResource(id);
            titleImage.setVisibility(View.VISIBLE);
            titleImage.setContentDescription(PPStringUtils.get(R.string.pugpig_heading_userdetails));
        }
        else
        {
            theme.styleTextViewWithName(titleText, "UserDetails.Header", 16, headerColor);
            PPStringUtils.setTextView(R.string.pugpig_heading_userdetails, titleText);
        }

        // Style the copy text

        TextView copyText = (TextView) view().findViewById(R.id.userdetails_copy);
        PPStringUtils.setTextView(R.string.pugpig_copy_userdetails, copyText);

        // An empty string hides the label instead of leaving blank space; the help title and help
        // copy below follow the same rule.
        if (copyText.getText().length() == 0)
            copyText.setVisibility(View.GONE);
        else
            theme.styleTextViewWithName(copyText, "UserDetails.Copy");

        // Theme and set up the "Why do I need this stuff" header

        TextView helpHeaderText = (TextView) view().findViewById(R.id.userdetails_help_title);
        PPStringUtils.setTextView(R.string.pugpig_heading_userdetailshelp, helpHeaderText);

        if (helpHeaderText.getText().length() == 0)
            helpHeaderText.setVisibility(View.GONE);
        else
            theme.styleTextViewWithName(helpHeaderText, "UserDetails.HelpTitle", 16, highlightColor);

        // Style the "Why do I need this stuff" copy text

        TextView helpCopyText = (TextView) view().findViewById(R.id.userdetails_help_copy);
        PPStringUtils.setTextView(R.string.pugpig_copy_userdetailshelp, helpCopyText);

        if (helpCopyText.getText().length() == 0)
            helpCopyText.setVisibility(View.GONE);
        else
            theme.styleTextViewWithName(helpCopyText, "UserDetails.Help");

        // Set up submit button

        Button submitButton = (Button) view().findViewById(R.id.userdetails_submitbutton);
        PPStringUtils.setTextView(R.string.pugpig_button_userdetailssubmit, submitButton);

        PPTheme.currentTheme().styleButtonWithName(submitButton, "UserDetails.SubmitButton", highlightColor);

        // Set up skip button

        Button skipButton = (Button) view().findViewById(R.id.userdetails_skipbutton);
        PPStringUtils.setTextView(R.string.pugpig_button_userdetailsskip, skipButton);

        PPTheme.currentTheme().styleButtonWithName(skipButton, "UserDetails.SkipButton", highlightColor);

        // The skip button shows only when Allow Skip is true.
        skipButton.setVisibility(canSkip ? View.VISIBLE : View.GONE);

        // Build the input fields
        View userDetailFields = view().findViewById(R.id.userdetails_fields);
        View parent = (View)userDetailFields.getParent();
        // The fields' parent gets the same background colour as the error labels.
        parent.setBackgroundColor(theme.colorForKey("UserDetails.Fields.BackgroundColor"));

        // fieldSpecs must be set before this call, because the fields and their tags are built
        // from it.
        buildUserDetailsFields((LinearLayout) userDetailFields);

        prepopulateUserDetailFields();

        // Listeners are attached after the fields exist, since submit reads the fields through the
        // container.
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                submitUserDetails();
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                skipUserDetails();
            }
        });
    }
}
