/*
 * Shows the main menu of a snakes and ladders game, with buttons that open an options dialog, a
 * credits dialog and market pages, or close the activity. Choices made in the options dialog are
 * kept in fields and sent as intent extras to the game screen. Pressing Play shows a preloaded
 * full-screen ad when one is ready and starts the game once it closes; otherwise the game starts
 * at once. The banner ad follows the activity's pause, resume and destroy callbacks.
 */
package visu.suni.snakesandladders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity implements View.OnClickListener 
{
	/**
	 * Set to true each time the options dialog opens, then changed only by clicks on the sound
	 * checkbox.
	 */
	private boolean m_bIsSoundEnabled;
	private byte m_byGameType;
	/**
	 * 1 means playing against Android and 2 against another player; if no radio button is checked
	 * it keeps its previous value, which is 0 at first.
	 */
	private byte m_byPlayerType;

	private RadioGroup  m_rgPlayerType;
	private Dialog m_creditsDialog;
	private Dialog m_optionsDialog;
	private com.google.android.gms.ads.InterstitialAd m_interAd;
	private AdRequest m_adRequest;
	private AdView m_adView;  

    /**
     * Loads a fresh request into the single interstitial, both at startup and after each close, so
     * the next Play press can show an ad.
     */
    void RequestNewInterstitial() 
    {
        m_adRequest = new AdRequest.Builder().build();
        m_interAd.loadAd(m_adRequest);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainmenu);
        
        // Any failure while wiring buttons, dialogs or ads closes the activity rather than leaving
        // a half-built menu.
        try
        {
        	((Button) findViewById(R.id.startGame)).setOnClickListener(this);
        	((Button) findViewById(R.id.rateIt)).setOnClickListener(this);
        	((Button) findViewById(R.id.credits)).setOnClickListener(this);
        	((Button) findViewById(R.id.apps)).setOnClickListener(this);
        	((Button) findViewById(R.id.exit)).setOnClickListener(this);
        	
        	m_creditsDialog = new Dialog(this);
        	m_creditsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	
        	m_optionsDialog = new Dialog(this);
        	m_optionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	
        	m_adView = (AdView) findViewById(R.id.adMainMenu);
        	m_adView.loadAd
        	(
        		new AdRequest.Builder().build()
        	);
            
            m_interAd = new com.google.android.gms.ads.InterstitialAd(this);
            m_interAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
           
            // Once the interstitial is closed, preload the next one and start the game
            m_interAd.setAdListener
           	(
          		new com.google.android.gms.ads.AdListener() 
                {
                    @Override
                    public void onAdClosed() 
                    {
                    	RequestNewInterstitial();
                  		StartGame();
                    }
                }
            );
            
            RequestNewInterstitial();
        }
        catch(Exception e)
        {
        	finish();
        }
    }
    
    /**
     * Reads the radio group captured when the options dialog was opened, so it depends on that
     * dialog having been shown first. Dismissing the dialog afterwards means going back lands on
     * the main menu.
     */
    void StartGame()
    {
    	m_byGameType = 1;	
    	int iPlayerType = m_rgPlayerType.getCheckedRadioButtonId();

    	if (R.id.vsAndroid == iPlayerType)
    		m_byPlayerType = 1;
    	else if (R.id.vsPlayer == iPlayerType)
    		m_byPlayerType = 2;
    	
    	Intent intent = new Intent("visu.suni.snakesandladders.SnakesAndLaddersActivity");
    	intent.putExtra("visu.suni.snakesandladders.gameType", m_byGameType);	
    	intent.putExtra("visu.suni.snakesandladders.soundState", m_bIsSoundEnabled);	
    	intent.putExtra("visu.suni.snakesandladders.playerType", m_byPlayerType);	

        startActivity(intent);
        
        m_optionsDialog.dismiss();
    }

	/**
	 * One listener serves the menu buttons and the views inside both dialogs. Exceptions are
	 * swallowed, so a click that fails, for example with no app to open a market link, leaves the
	 * menu as it was.
	 */
	public void onClick(View v) 
	{
		try 
		{
			Intent goToMarket;
			
			switch(v.getId())
			{
				case R.id.startGame:	
					// Content is set again on each opening, which rebuilds the checkbox and radio
					// group, so their listeners and field references are attached afresh.
					m_optionsDialog.setContentView(R.layout.options);
					((Button) m_optionsDialog.findViewById(R.id.optionBack)).setOnClickListener(this);
					((Button) m_optionsDialog.findViewById(R.id.optionPlay)).setOnClickListener(this);
					
					((CheckBox) m_optionsDialog.findViewById(R.id.soundState)).setOnClickListener(this);
					
					m_rgPlayerType = (RadioGroup) m_optionsDialog.findViewById(R.id.playerType);
					
					m_bIsSoundEnabled = true;
					
					m_optionsDialog.show();
					break;
				
				case R.id.optionBack:
					m_optionsDialog.dismiss();
					break;
					
				case R.id.rateIt:
					Uri uri = Uri.parse("market://details?id=" + "visu.suni.snakesandladders");
					goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(goToMarket);
					break;	
						
				case R.id.optionPlay:
					// Both branches lead to the game: a loaded ad starts it from onAdClosed, and
					// otherwise it starts directly.
					if(m_interAd.isLoaded())
						m_interAd.show();
					else
						StartGame();
        			
					break;
					
				case R.id.credits:
					m_creditsDialog.setContentView(R.layout.credit_details);
					((Button) m_creditsDialog.findViewById(R.id.credits_close)).setOnClickListener(this);
					m_creditsDialog.show();
					break;	
					
				case R.id.credits_close:
					m_creditsDialog.dismiss();
					break;
					
				case R.id.apps:
					goToMarket = new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pub:Jane+Doe&c=apps"));
					startActivity(goToMarket);
					break;
					
				case R.id.exit:
					finish();
					break;
				
				case R.id.soundState:
					// Copies the checkbox state into the sound flag: unchecked gives false,
					// checked gives true.
					boolean on = ((CheckBox) v).isChecked();
					
			        if (on) 
			        {
			        	m_bIsSoundEnabled = true;
			        } 
			        else 
			        {
			        	m_bIsSoundEnabled = false;
			        }
			        
			        break;
			}
		} 
		catch (Exception e) 
		{
		}
		
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		try
		{
			// Failures in forwarding lifecycle calls to the banner are ignored so they cannot
			// crash the activity.
			m_adView.pause();
		}
		catch(Exception e)
		{
			
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		try
		{
			m_adView.resume();
		}
		catch(Exception e)
		{
			
		}
	}

	@Override
	protected void onDestroy() 
	{
		try
		{
			m_adView.destroy();
		}
		catch(Exception e)
		{
			
		}
		
		// The superclass is called only after the banner has been destroyed.
		super.onDestroy();
	}
}
