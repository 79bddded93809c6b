/*
 * Fills the ContactFragment layout for a single show. Each contact getter reads the matching field
 * from the inherited show object, and each title getter returns a fixed English label.
 */
package tv.wizzard.android.corelib;

public class ShowContactFragment extends ContactFragment {
    @Override
    public String getPhone() {
        // show comes from ContactFragment and is read on every call, so it must be set before any
        // getter runs.
        return this.show.getPhone();
    }
    
    @Override
    public String getTwitter() {
        return this.show.getTwitter();
    }
    
    @Override
    public String getWebsite() {
        return this.show.getWebsite();
    }
    
    @Override
    public String getFacebook() {
        return this.show.getFacebook();
    }
    
    @Override
    public String getEmail() {
        return this.show.getEmail();
    }
    
    @Override
    public String getTroubleshootingUrl() {
        return this.show.getTroubleshootingUrl();
    }

    @Override
    public String getPhoneTitle() {
        return "Call the Show";
    }
    
    @Override
    public String getTwitterTitle() {
        return "Twitter";
    }
    
    @Override
    public String getWebsiteTitle() {
        return "Visit Website";
    }
    
    @Override
    public String getFacebookTitle() {
        return "Facebook";
    }
    
    @Override
    public String getEmailTitle() {
        return "Email Show";
    }
    
    @Override
    public String getTroubleshootingUrlTitle() {
        return "Troubleshooting";
    }
}
