/*
 * Shows an alert dialog whose title, body, up to three buttons, optional "don't ask" checkbox and
 * delayed button bar are all driven by an argument Bundle. The nested Builder writes that Bundle
 * under fixed keys, onCreateView reads the same keys to fill the inflated layout, and
 * onViewCreated applies theme colours afterwards. A button press reports which button was hit, the
 * checkbox state and any calling context to the dialog listener under the stored request code,
 * then dismisses the dialog. Key names must match between build() and the readers, since a missing
 * key falls back to its default without any error.
 */
package com.syvorio.jigsawgenius;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;
import androidx.core.widget.TextViewCompat;

public final class AlertDialogFragment extends BaseDialogFragment implements View.OnClickListener
{
    private ViewGroup dialogView;
    private TextView bodyView;
    private TextView titleView;
    private View buttonBar;
    /**
     * Milliseconds to wait before the button bar fades in; 0 or less shows the bar at once.
     */
    private long buttonBarDelay;
    private CheckBox dontAskCheckBox;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    }

    /**
     * Shows and wires the button only for a positive string resource id; 0, which the Builder
     * stores for any button never set, hides it with GONE so it takes no space in the bar.
     */
    private void setupButton( int buttonId, int buttonRes )
    {
        Button button = ( Button )dialogView.findViewById( buttonId );
        if ( buttonRes > 0 )
        {
            button.setText( buttonRes );
            button.setVisibility( View.VISIBLE );
            button.setOnClickListener( this );
        }
        else
        {
            button.setVisibility( View.GONE );
        }
    }

    /**
     * A String stored under the key is treated as HTML and gets clickable web and email links,
     * while an empty string leaves the view's layout text untouched. Anything else is read as a
     * string resource id, where 0 or a missing key does nothing.
     */
    private void applyText( Bundle args, final String key, TextView view )
    {
        if ( args.get( key ) instanceof String )
        {
            String text = args.getString( key, "" );
            if ( !text.isEmpty() )
            {
                view.setText( Html.fromHtml( text ) );
                Linkify.addLinks( view, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES );
                view.setMovementMethod( LinkMovementMethod.getInstance() );
            }
        }
        else
        {
            Context ctx = requireContext();
            int textRes = args.getInt( key, 0 );
            if ( textRes > 0 )
            {
                CharSequence text = ctx.getResources().getText( textRes );
                // Only a plain String resource containing src= is parsed as HTML with an image
                // getter, so embedded images load; other resource text is set as it is and then
                // linkified.
                if ( text instanceof String && (( String )text).contains( "src=" ) )
                {
                    view.setText( Html.fromHtml( ( String )text, new HtmlImageGetter( ctx ), null ) );
                }
                else
                {
                    view.setText( text );
                    Linkify.addLinks( view, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES );
                }
            }
        }
    }

    /**
     * Sets the flag that onViewCreated reads to colour the positive button, creating the argument
     * Bundle first when none exists, so it has to be called before onViewCreated runs.
     */
    void enableAccentPositiveButton()
    {
        Bundle args = getArguments();
        if ( args == null )
        {
            setArguments( args = new Bundle() );
        }
        args.putBoolean( "accentPositiveButton", true );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        Bundle args = getDialogArgs();
        // Kept in a field because onResume needs it later to decide whether to fade the button bar
        // in.
        buttonBarDelay = args.getLong( "buttonBarDelay", 0 );

        dialogView = ( ViewGroup )inflater.inflate( R.layout.dlg_alert, container, false );
        buttonBar = dialogView.findViewById( R.id.dbl_buttonBar );
        dontAskCheckBox = ( CheckBox )dialogView.findViewById( R.id.dlg_check );

        titleView = dialogView.findViewById( R.id.dbl_title );
        bodyView = dialogView.findViewById( R.id.dbl_message );

        // Defaults to -1, and the Builder writes the key only for values of 0 or more, so an unset
        // limit leaves the layout's line settings alone.
        int maxLines = args.getInt( "maxLines", -1 );
        if ( maxLines >= 0 )
        {
            bodyView.setLines( maxLines );
        }

        // Turns off auto-sizing so the body keeps its layout font size whatever the text length.
        if ( args.getBoolean( "fixedSizeFont" ) )
        {
            TextViewCompat.setAutoSizeTextTypeWithDefaults( bodyView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE );
        }
        int minHeight = getWindowGravity();
        if ( minHeight > 0 )
        {
            bodyView.setMinHeight( minHeight );
        }

        applyText( args, "title", titleView );
        applyText( args, "body", bodyView );

        setupButton( R.id.dbl_positiveButton, args.getInt( "yesButton" ) );
        setupButton( R.id.dbl_negativeButton, args.getInt( "noButton" ) );
        setupButton( R.id.dbl_neutralButton, args.getInt( "extraButton" ) );

        if ( args.getBoolean( "isDontAskRequired", false ) )
        {
            dontAskCheckBox.setVisibility( View.VISIBLE );
        }
        else
        {
            dontAskCheckBox.setVisibility( View.GONE );
        }

        // INVISIBLE rather than GONE keeps the bar's space in the layout so the dialog does not
        // change size when it fades in; onResume uses this state as its trigger.
        if ( buttonBarDelay > 0 )
        {
            buttonBar.setVisibility( View.INVISIBLE );
        }

        return dialogView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs only while the bar is still INVISIBLE, so once it is made VISIBLE here later
        // resumes skip the fade. Example: setButtonBarDelay(1.5f) stores 1500, so the bar goes
        // from alpha 0 to 1 starting 1.5 s after resume and lasting 500 ms.
        if ( buttonBarDelay > 0 && buttonBar.getVisibility() == View.INVISIBLE )
        {
            buttonBar.setAlpha( 0 );
            buttonBar.setVisibility( View.VISIBLE );
            buttonBar.animate().alpha( ( float )1.0 ).setStartDelay( buttonBarDelay ).setDuration( 500 );
        }
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        // The default here is false, but build() always writes true, so dialogs made by the
        // Builder get the accent colour.
        if ( getDialogArgs().getBoolean( "accentPositiveButton", false ) )
        {
            (( Button )buttonBar.findViewById( R.id.dbl_positiveButton ))
                .setTextColor( theme.dialogStyle.buttonAccent );
        }

        // Tints the checkbox with the dialog text colours from the base class's theme field.
        CompoundButtonCompat.setButtonTintList( dontAskCheckBox, theme.dialogStyle.textColors );
    }

    @Override
    public void onClick( View view )
    {
        DialogListener listener = getDialogListener();
        Bundle args = getDialogArgs();
        // 0 when the arguments hold no request code.
        int requestCode = args.getInt( "requestCode" );
        Bundle data = new Bundle();
        Bundle callingContext;

        if ( ( callingContext = args.getBundle( "callingContext" ) ) != null )
        {
            data.putBundle( "callingContext", callingContext );
        }
        // The checkbox state is sent with every button, even when the box is hidden.
        data.putBoolean( "dontAsk", dontAskCheckBox.isChecked() );

        int id = view.getId();

        // Exactly one of yes, no or extra is set true so the listener can tell the buttons apart,
        // and the listener is called before dismiss().
        if ( id == R.id.dbl_positiveButton )
        {
            data.putBoolean( "yes", true );
            listener.onDialogAction( requestCode, data );
            dismiss();
        }
        else if ( id == R.id.dbl_negativeButton )
        {
            data.putBoolean( "no", true );
            listener.onDialogAction( requestCode, data );
            dismiss();
        }
        else if ( id == R.id.dbl_neutralButton )
        {
            data.putBoolean( "extra", true );
            listener.onDialogAction( requestCode, data );
            dismiss();
        }
    }

    /**
     * Collects dialog settings and turns them into the argument Bundle; title and body each hold
     * either a resource id or a text, and setting one clears the other.
     */
    public static class Builder
    {
        private final BaseDialogFragment.DialogStyle style = null;
        private BannerLayout size = null;
        private Bundle callingContext = null;
        private int titleRes = 0;
        private int bodyRes = 0;
        private int maxLines = -1;
        private final int requestCode;
        private String titleText = "";
        private String bodyText = "";
        private int yesButton = 0;
        private int noButton = 0;
        private int extraButton = 0;
        private boolean dontAsk = false;
        private boolean allowCancel = false;
        private boolean accentPositive = true;
        private boolean fixedSizeFont = false;
        private long delayMillis;

        Builder( int requestCode )
        {
            this.requestCode = requestCode;
        }

        /**
         * Logs a missing title, body or positive button but still builds the dialog. A resource id
         * wins over text; otherwise the text, possibly empty, is stored as a String, which
         * applyText then skips when empty.
         */
        AlertDialogFragment build()
        {
            if ( titleRes == 0 && titleText.isEmpty() )
            {
                Log.e( "DlgAlert",  "DlgAlert: Alert dialog with no Header" );
            }

            if ( bodyRes == 0 && bodyText.isEmpty() )
            {
                Log.e( "DlgAlert", "DlgAlert: Alert dialog with no Body" );
            }

            if ( yesButton == 0 )
            {
                Log.e( "DlgAlert", "DlgAlert: Alert dialog with Positive action button" );
            }

            AlertDialogFragment wnd = new AlertDialogFragment();
            Bundle args;

            (args = new Bundle()).putInt( "requestCode", requestCode );
            if ( style != null )
            {
                args.putString( "style", style.name() );
            }
            // Without a layout from setSize a default BannerLayout is used, so a serialized size
            // string is always stored.
            if ( size == null )
            {
                size = new BannerLayout();
            }
            args.putString( "size", size.serialize() );
            if ( callingContext != null )
            {
                args.putBundle( "callingContext", callingContext );
            }

            if ( titleRes != 0 )
            {
                args.putInt( "title", titleRes );
            }
            else
            {
                args.putString( "title", titleText );
            }

            if ( bodyRes != 0 )
            {
                args.putInt( "body", bodyRes );
            }
            else
            {
                args.putString( "body", bodyText );
            }

            args.putInt( "yesButton", yesButton );
            args.putInt( "noButton", noButton );
            args.putInt( "extraButton", extraButton );
            args.putBoolean( "isDontAskRequired", dontAsk );
            args.putBoolean( "accentPositiveButton", accentPositive );
            args.putBoolean( "fixedSizeFont", fixedSizeFont );
            if ( maxLines >= 0 )
            {
                args.putInt( "maxLines", maxLines );
            }
            args.putBoolean( "allowCancel", allowCancel );
            args.putLong( "buttonBarDelay", delayMillis );

            wnd.setArguments( args );
            return wnd;
        }

        Builder setBodyRes( int bodyRes )
        {
            this.bodyRes = bodyRes;
            bodyText = "";
            return this;
        }

        Builder setBodyText( String bodyText )
        {
            this.bodyText = bodyText;
            bodyRes = 0;
            return this;
        }

        /**
         * Takes seconds and stores whole milliseconds, truncating: 0.75f gives 750, 0.0004f gives
         * 0, which means no delay.
         */
        Builder setButtonBarDelay( float delay )
        {
            delayMillis = ( long )( delay * 1000 );
            return this;
        }

        /**
         * This Bundle is handed back under callingContext in every button result.
         */
        Builder setCallingContext( Bundle callingContext )
        {
            this.callingContext = callingContext;
            return this;
        }

        Builder setTitleRes( int titleRes )
        {
            this.titleRes = titleRes;
            titleText = "";
            return this;
        }

        Builder setTitleText( String titleText )
        {
            this.titleText = titleText;
            titleRes = 0;
            return this;
        }

        Builder setNoButton( int button )
        {
            noButton = button;
            return this;
        }

        Builder setYesButton( int button )
        {
            yesButton = button;
            return this;
        }

        Builder setSize( BannerLayout size )
        {
            this.size = size;
            return this;
        }
    }
}
