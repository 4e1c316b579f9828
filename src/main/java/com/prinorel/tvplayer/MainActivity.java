/*
 * Builds the app's whole interface in code: a home screen of category tiles, profile setup and
 * management, a searchable paged catalog list, item and TV guide pages, and a full-screen player.
 * Profiles, favorites, resume positions and the last live channel are stored as JSON strings
 * through Vault under keys suffixed with the active profile's id. Catalog lists are cached in
 * memory per section until the profile changes or the user refreshes. Every page() and play() call
 * increments generation, and background loads and logo fetches compare against it to discard
 * results meant for a screen that is gone. Playback creates a new ExoPlayer for each attempt and,
 * in automatic mode, walks an ordered list of stream addresses when a stream fails or times out.
 */
package com.prinorel.tvplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Palette used by the drawable and text helpers; FOCUS filled with a TEAL stroke marks the
     * focused or pressed state of every widget whose background comes from focusBg.
     */
    final int BG = 0xFF0D1520, SURFACE = 0xFF1B2A3B, FOCUS = 0xFF25556B, TEAL = 0xFF38D8CE, WHITE = 0xFFF5F9FA, MUTED = 0xFFB3C4D1;
    /**
     * A single background thread, so network loads started by load() run one at a time in
     * submission order, and a retried load waits behind any that is still running.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler that runs the one-second playback ticker, the stream open timeout and
     * delayed format retries.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    ScrollView scroll; LinearLayout root, body;
    /**
     * active selects whose favorites, positions and last channel are loaded; it is null when there
     * are no profiles, which makes home() show the onboarding screen.
     */
    Vault vault; Catalog.Profile active; List<Catalog.Profile> profiles = new ArrayList<>();
    /**
     * Per-section cache keyed "live", "movies" or "series"; if a key is present, openCatalog shows
     * that list without a network call.
     */
    final Map<String, List<Catalog.Item>> catalogs = new HashMap<>();
    /**
     * Insertion-ordered, so the Favorites page lists items in the order they were starred; keyed
     * by Item.key() so one item is stored at most once.
     */
    final LinkedHashMap<String, Catalog.Item> favorites = new LinkedHashMap<>();
    /**
     * Resume positions in milliseconds, keyed by Item.key() and clamped to the int range when
     * written.
     */
    final Map<String, Integer> positions = new HashMap<>();
    /**
     * Guide address taken from the last parsed M3U playlist; guide() falls back to it when the
     * profile has no guide URL of its own.
     */
    String playlistEpg = "";
    /**
     * backAction is what the Back key runs; openTimeout holds the pending 25-second check for the
     * stream being opened so it can be cancelled.
     */
    Catalog.Item playing, lastLive; Runnable backAction, openTimeout;
    boolean french = true, tv = false;
    /**
     * The view fields point at widgets of the current player screen; stopPlayer nulls videoBox and
     * videoSurface so fitVideo stops touching them.
     */
    ExoPlayer player; SurfaceView videoSurface; FrameLayout videoBox; TextView clock; Button playPause, formatButton; SeekBar timeline;
    /**
     * choices is the ordered list of addresses for the playing item and choiceIndex the one in
     * use; autoFormat lets a failure move on to the next index; startPosition is a seek target
     * applied once when the stream becomes ready.
     */
    Runnable playerReturn; List<StreamChoice> choices; int choiceIndex = 0; boolean autoFormat = true, prepared = false, failed = false; int startPosition = 0;
    /**
     * Live channels from the filtered list the user started from; changeChannel steps through it
     * with wraparound, and it is emptied whenever home or a list page is shown.
     */
    List<Catalog.Item> channelQueue = new ArrayList<>();
    final ExecutorService logoPool = Executors.newFixedThreadPool(3);
    /**
     * Logo cache with an 8 MiB budget, where sizeOf charges each entry its bitmap byte count so
     * eviction follows memory use rather than entry count.
     */
    final LruCache<String, Bitmap> logos = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * Logo URLs whose fetch or decode failed; synchronized because logo workers add to it while
     * the UI thread reads it, and nothing removes entries, so a failed URL is not requested again
     * while the activity lives.
     */
    final Set<String> unavailableLogos = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Bumped by every page() and play(); asynchronous callbacks capture it and drop their result
     * when it has changed.
     */
    int generation = 0;
    /**
     * Last reported video size; reset to UNKNOWN on each engine release, so a new stream fills the
     * whole box until its size is known.
     */
    VideoSize lastSize = VideoSize.UNKNOWN;

    /**
     * Keeps the screen on, detects TV mode, chooses the language, restores saved profiles and
     * picks the active one before showing home. A saved language wins; otherwise French is used
     * only when the device language is French. If the profile list fails to parse partway through,
     * the profiles read before the error are kept and a toast is shown.
     */
    @SuppressWarnings("deprecation")
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // TV mode enlarges text and padding, hides the system bars on pages and enables automatic
        // focus through focus(); it is on for a television UI mode or when the device reports the
        // extra system feature checked here.
        tv = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION || getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
        vault = new Vault(this); french = "fr".equals(vault.str("language", Locale.getDefault().getLanguage().equals("fr")?"fr":"en"));
        try { JSONArray a = new JSONArray(vault.read("profiles", "[]")); for (int i=0;i<a.length();i++) profiles.add(Catalog.Profile.from(a.getJSONObject(i))); }
        catch(Exception e){ toast(localized("Impossible de restaurer les profils enregistrés.", "Could not restore saved profiles.")); }
        // The saved active id picks the profile; if none matches, the first profile is used.
        String activeId = vault.str("active", ""); for (Catalog.Profile p : profiles) if (p.id.equals(activeId)) active = p;
        if (active == null && !profiles.isEmpty()) active = profiles.get(0);
        // restoreState must run before home(), because the home tiles show the favorites count and
        // the last channel.
        restoreState(); home();
    }
    String localized(String fr, String en){ return french ? fr : en; }
    /**
     * Converts density-independent units to pixels; at a density of 2.0, dp(12) returns 24.
     */
    int dp(float v){ return Math.round(v * getResources().getDisplayMetrics().density); }
    void toast(String text){ Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

    /**
     * Everything is cleared first so switching profiles never carries data across; with no active
     * profile the maps stay empty.
     */
    void restoreState(){
        favorites.clear(); positions.clear(); lastLive = null; channelQueue.clear(); if (active == null) return;
        try{
            // Favorites are keyed by Item.key(), so duplicate saved entries collapse into the last
            // one read.
            JSONArray fav = new JSONArray(vault.read("favorites_" + active.id, "[]")); for(int i=0;i<fav.length();i++){ Catalog.Item it = Catalog.Item.from(fav.getJSONObject(i)); favorites.put(it.key(), it); }
            String last = vault.read("last_live_" + active.id, ""); if(!last.isEmpty()) lastLive = Catalog.Item.from(new JSONObject(last));
            // optInt yields 0 for a value that is not a number, which position() treats the same
            // as no saved position.
            JSONObject positionsJson = new JSONObject(vault.read("positions_" + active.id, "{}")); Iterator<String> keys = positionsJson.keys(); while(keys.hasNext()){ String key = keys.next(); positions.put(key, positionsJson.optInt(key)); }
        }catch(Exception e){ toast(localized("Données locales indisponibles.", "Local data unavailable.")); }
    }
    /**
     * Writes the whole list at once and lets exceptions through, so callers can undo their
     * in-memory change when saving fails.
     */
    void saveProfiles() throws Exception { JSONArray a = new JSONArray(); for (Catalog.Profile p : profiles) a.put(p.json()); vault.write("profiles", a.toString()); }
    void saveFavorites(){
        if(active == null) return;
        // The favorites map is rewritten in full on every change, in insertion order.
        try{ JSONArray array = new JSONArray(); for(Catalog.Item item : favorites.values()) array.put(item.json()); vault.write("favorites_" + active.id, array.toString()); }
        catch(Exception e){ toast(localized("Enregistrement impossible.", "Could not save.")); }
    }
    /**
     * Returns 0 when nothing is saved, which never passes the 5-second resume threshold in
     * itemPage.
     */
    int position(Catalog.Item item){ Integer value = positions.get(item.key()); return value == null ? 0 : value; }
    /**
     * A write error is ignored; positions then stay only in memory for this session.
     */
    void savePositions(){ if(active == null) return; try{ vault.write("positions_" + active.id, new JSONObject(positions).toString()); }catch(Exception ignored){} }
    /**
     * Stops playback, stores the new active id (empty for null), drops cached catalogs and the
     * playlist guide, then reloads per-profile state; callers rebuild the screen afterwards.
     */
    void select(Catalog.Profile profile){ stopPlayer(); active = profile; vault.strSet("active", profile == null ? "" : profile.id); catalogs.clear(); playlistEpg = ""; restoreState(); }

    /**
     * A stroke colour of 0 means no border; otherwise the border is 2 dp wide.
     */
    GradientDrawable shape(int fill, int stroke, int radius){ GradientDrawable gd = new GradientDrawable(); gd.setColor(fill); gd.setCornerRadius(dp(radius)); if (stroke != 0) gd.setStroke(dp(2), stroke); return gd; }
    /**
     * StateListDrawable uses the first state set that matches, so the empty set must come last as
     * the fallback for the unfocused, unpressed look.
     */
    StateListDrawable focusBg(int normal){ StateListDrawable sld = new StateListDrawable(); sld.addState(new int[]{android.R.attr.state_focused}, shape(FOCUS, TEAL, 12)); sld.addState(new int[]{android.R.attr.state_pressed}, shape(FOCUS, TEAL, 12)); sld.addState(new int[]{}, shape(normal, 0, 12)); return sld; }
    TextView text(String value, int spSize, int color, boolean bold){ TextView t = new TextView(this); t.setText(value); t.setTextColor(color); t.setTextSize(spSize); if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t; }
    Button button(String label, Runnable action){
        // Larger text and minimum height on TV make buttons easier to pick with a remote.
        Button b = new Button(this); b.setText(label); b.setTextColor(WHITE); b.setTextSize(tv?18:16); b.setAllCaps(false); b.setMinHeight(dp(tv?58:50)); b.setMinimumWidth(dp(70));
        b.setPadding(dp(16),dp(10),dp(16),dp(10)); b.setBackground(focusBg(SURFACE)); b.setFocusable(true);
        b.setOnClickListener(v -> action.run()); return b;
    }
    LinearLayout column(){ LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    LinearLayout row(){ LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    /**
     * Width and height are pixels, or -1 and -2 for MATCH_PARENT and WRAP_CONTENT, with 5 dp of
     * vertical margin.
     */
    void add(LinearLayout p, View v, int w, int h){ LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(w,h); lp.setMargins(0,dp(5),0,dp(5)); p.addView(v,lp); }
    /**
     * Zero width with weight 1 makes every child added this way share the row equally.
     */
    void weight(LinearLayout p, View v){ LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1); lp.setMargins(dp(4),dp(4),dp(4),dp(4)); p.addView(v,lp); }
    void heading(String s){ add(body, text(s, 23, WHITE, true), -1, -2); }
    void small(String s){ add(body, text(s, 15, MUTED, false), -1, -2); }
    /**
     * Only on TV; posting the request lets it run after the view has been attached and laid out.
     */
    void focus(View v){ if(tv && v!=null) v.post(v::requestFocus); }
    /**
     * At 680 dp of width and above, layouts switch to more columns and side-by-side controls.
     */
    boolean wide(){ return getResources().getConfiguration().screenWidthDp >= 680; }

    /**
     * Starts every non-player screen: stops any playback, bumps generation and stores the back
     * action, where null means Back leaves the activity. On TV the system bars are hidden with
     * sticky immersive mode; elsewhere the flags are reset to 0 so they come back after playback.
     */
    void page(String title, Runnable back){
        stopPlayer(); generation++;
        backAction = back; getWindow().getDecorView().setSystemUiVisibility(tv ? View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0);
        root = column(); root.setBackgroundColor(BG); root.setPadding(dp(tv?34:18),dp(15),dp(tv?34:18),dp(14));
        LinearLayout top = row();
        // The on-screen back button exists only when there is a back action, and it runs the same
        // Runnable as the Back key.
        if (back != null) { Button b = button("‹", back); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(58),dp(48)); lp.setMargins(0,0,dp(12),0); top.addView(b,lp); b.setContentDescription(localized("Retour", "Back")); }
        top.addView(text(title, tv ? 28 : 25, WHITE, true), new LinearLayout.LayoutParams(0, -2, 1));
        TextView brand=text("LUMEN  /  TV", 13, TEAL, true); brand.setPadding(dp(8),0,0,0); top.addView(brand); add(root,top,-1,-2);
        // The scroll view gets zero height with weight 1, so it fills whatever space the header
        // row leaves.
        scroll=new ScrollView(this); scroll.setFillViewport(false); scroll.setClipToPadding(false); body=column(); body.setPadding(0,dp(12),0,dp(12)); scroll.addView(body); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);
    }

    /**
     * Shows the active profile, a shortcut to the last live channel and four category tiles, or an
     * onboarding panel with connect buttons when no profile exists. The footer always offers
     * Profiles and the language switch; Refresh appears only with a profile.
     */
    void home(){
        // A null back action makes Back leave the app from home; clearing channelQueue means a
        // channel started from the last-channel shortcut gets no previous or next buttons.
        page("Lumen TV Player", null); channelQueue.clear(); if (active != null) {
            LinearLayout profile = row(); LinearLayout meta=column(); meta.addView(text(active.name, 20, WHITE, true));
            meta.addView(text((("xtream".equals(active.mode)?"Xtream Codes":"M3U") + "  ·  " + localized("Profil actif", "Active profile")), 14, TEAL, false));
            profile.addView(meta,new LinearLayout.LayoutParams(0,-2,1)); profile.addView(button(localized("Changer de profil", "Switch profile"), this::profilesPage)); add(body,profile,-1,-2);
            if(lastLive != null){
                // The item is copied into a local so the click plays the channel shown even if
                // lastLive changes later.
                Catalog.Item recent = lastLive; LinearLayout last=row(); last.setPadding(dp(16),dp(8),dp(16),dp(8)); last.setBackground(focusBg(0xFF183A42)); last.setFocusable(true); last.setClickable(true);
                last.addView(new MediaGlyph("live"), new LinearLayout.LayoutParams(dp(45), dp(45)));
                LinearLayout names=column(); names.setPadding(dp(12),0,0,0); names.addView(text(localized("Dernière chaîne", "Last channel"), 12, TEAL, true)); names.addView(text(recent.title, 18, WHITE, true));
                last.addView(names,new LinearLayout.LayoutParams(0,-2,1)); last.addView(text("▶", 20, TEAL, true));
                last.setOnClickListener(v -> play(recent, this::home, false)); add(body,last,-1,-2);
            }
            String[] names={localized("En direct", "Live TV"), localized("Films", "Movies"), localized("Séries", "Series"), localized("Favoris", "Favorites")};
            String[] subtitles={localized("Chaînes et guide TV", "Channels and TV guide"), localized("Vidéos sur demande", "Video on demand"), localized("Saisons et épisodes", "Seasons and episodes"), favorites.size()+" "+localized("enregistrés", "saved")};
            // Tiles are placed in 4 columns on wide screens and 2 otherwise; routes[i] decides
            // what each tile opens.
            final String[] routes={"live","movies","series","favorites"}; int[] colors={0xFF164854,0xFF283C58,0xFF3C3458,0xFF25464C}; LinearLayout row=null; View first=null; int columns=wide()?4:2;
            for(int i=0;i<names.length;i++){
                // A new row starts whenever i is a multiple of columns: with 2 columns, tiles 0
                // and 1 share the first row and tiles 2 and 3 the second.
                if(i%columns==0){ row=row(); add(body,row,-1,-2); }
                String route=routes[i]; LinearLayout tile=column(); tile.setPadding(dp(16),dp(15),dp(16),dp(15));
                tile.setMinimumHeight(dp(tv?146:132)); tile.setBackground(focusBg(colors[i]));
                tile.addView(new MediaGlyph(route),new LinearLayout.LayoutParams(dp(48),dp(48)));
                TextView title=text(names[i],tv?23:21,WHITE,true); title.setPadding(0,dp(8),0,0); tile.addView(title); TextView hint=text(subtitles[i],14,MUTED,false); hint.setPadding(0,dp(4),0,0); tile.addView(hint); tile.setFocusable(true); tile.setClickable(true);
                // Favorites are shown from a copy of the map's values, so unstarring an item on
                // that page does not remove it from the open list.
                tile.setOnClickListener(v -> { if("favorites".equals(route)) listPage(localized("Favoris","Favorites"), new ArrayList<>(favorites.values()), this::home); else openCatalog(route); });
                weight(row,tile); if(first==null) first=tile;
            }
            // On TV the first tile takes focus so the remote can move through the grid.
            focus(first);
        } else {
            LinearLayout hero=column(); hero.setPadding(dp(24),dp(24),dp(24),dp(24)); hero.setBackground(shape(SURFACE,0,16));
            hero.addView(new MediaGlyph("live"), new LinearLayout.LayoutParams(dp(70),dp(60)));
            add(hero,text(localized("Votre télévision à votre façon", "Your TV, your way"),26,WHITE,true),-1,-2); add(hero,text(localized("Connectez votre abonnement IPTV autorisé.", "Connect your authorized IPTV subscription."),16,MUTED,false),-1,-2); add(body,hero,-1,-2);
            Button x=button(localized("Connexion Xtream Codes", "Connect with Xtream Codes"), () -> editProfile("xtream")); add(body,x,-1,-2); focus(x); add(body,button(localized("Ajouter une liste M3U", "Add M3U playlist"), () -> editProfile("m3u")),-1,-2);
        }
        // Refresh only empties the in-memory caches; each section is fetched again the next time
        // it is opened.
        LinearLayout foot=row(); if(active != null) weight(foot,button(localized("Actualiser les listes", "Refresh playlists"), () -> { catalogs.clear(); playlistEpg=""; toast(localized("Les listes seront rechargées.", "Playlists will reload.")); home(); }));
        // The language choice is saved and home is rebuilt so every label switches at once.
        weight(foot,button(localized("Profils", "Profiles"), this::profilesPage)); weight(foot,button(french?"English":"Français", () -> { french=!french; vault.strSet("language",french?"fr":"en"); home(); })); add(body,foot,-1,-2);
    }

    /**
     * Lists every profile with a select button (a check mark shows the active one) and a delete
     * button, then buttons to add new profiles.
     */
    void profilesPage(){
        page(localized("Profils IPTV", "IPTV profiles"), this::home);
        // Deletion asks for confirmation, then removes the profile and saves the list; if saving
        // fails the profile is put back and nothing else changes. Only after a successful save are
        // its favorites, positions and last channel removed, and if it was active the first
        // remaining profile, or none, is selected before the page is rebuilt.
        for(Catalog.Profile p:profiles){ LinearLayout r=row(); weight(r,button(p.name+(p==active?"  ✓":""), () -> { select(p); home(); })); r.addView(button(localized("Supprimer", "Delete"), () -> new AlertDialog.Builder(this).setTitle(localized("Supprimer ce profil?", "Delete this profile?")).setMessage(p.name).setNegativeButton(localized("Annuler", "Cancel"),null).setPositiveButton(localized("Supprimer", "Delete"),(d,w)-> { profiles.remove(p); try{saveProfiles();}catch(Exception e){profiles.add(p); toast(localized("Suppression impossible.", "Could not delete.")); return;} vault.remove("favorites_" + p.id); vault.remove("positions_" + p.id); vault.remove("last_live_" + p.id); if(active==p) select(profiles.isEmpty()?null:profiles.get(0)); profilesPage(); }).show())); add(body,r,-1,-2); }
        Button x=button(localized("Ajouter Xtream Codes","Add Xtream Codes"), () -> editProfile("xtream")); add(body,x,-1,-2); add(body,button(localized("Ajouter M3U","Add M3U"), () -> editProfile("m3u")),-1,-2); focus(x);
    }

    /**
     * Adds a label and a single-line input below it; password mode hides the characters, otherwise
     * keyboard suggestions are turned off.
     */
    EditText field(String label,String hint,boolean password){ add(body,text(label,15,WHITE,true),-1,-2); EditText e=new EditText(this); e.setTextColor(WHITE); e.setHintTextColor(MUTED); e.setTextSize(17); e.setHint(hint); e.setSingleLine(true); e.setInputType(password?(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD):InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); e.setPadding(dp(14),dp(12),dp(14),dp(12)); e.setBackground(focusBg(SURFACE)); add(body,e,-1,-2); return e; }
    void editProfile(String mode){
        // Username and password fields exist only in xtream mode, so user and pass stay null for
        // M3U.
        page("xtream".equals(mode)?"Xtream Codes":localized("Liste M3U", "M3U playlist"), this::profilesPage); EditText name=field(localized("Nom du profil", "Profile name"),localized("Maison", "Home"),false); EditText url=field("xtream".equals(mode)?localized("Adresse du serveur", "Server address"):localized("Adresse de la liste M3U", "M3U playlist URL"),"https://…",false); EditText user=null,pass=null; if("xtream".equals(mode)){ user=field(localized("Nom d’utilisateur","Username"),"",false); pass=field(localized("Mot de passe","Password"),"",true); } EditText guide=field(localized("Guide XMLTV (facultatif)", "XMLTV guide (optional)"),"https://…",false); small(localized("Utilisez de préférence HTTPS. Les informations du profil sont chiffrées sur cet appareil; les serveurs HTTP ne protègent pas le trafic.", "Prefer HTTPS. Profile details are encrypted on this device; HTTP servers do not protect traffic."));
        final EditText userField=user,passwordField=pass; Button connect=button(localized("Connecter et enregistrer", "Connect and save"), () -> {
            // An empty profile name falls back to the mode's label.
            Catalog.Profile p=new Catalog.Profile(); p.mode=mode; p.name=name.getText().toString().trim(); String address=url.getText().toString().trim(); p.epg=guide.getText().toString().trim(); if(p.name.isEmpty()) p.name="xtream".equals(mode)?"Xtream":"M3U";
            // The main address, and the guide address when one is given, must pass
            // Catalog.validUrl before anything is saved.
            if(!Catalog.validUrl(address) || (!p.epg.isEmpty()&&!Catalog.validUrl(p.epg))){ toast(localized("Inscrivez une adresse HTTP ou HTTPS valide.", "Enter a valid HTTP or HTTPS URL.")); return; }
            // xtream profiles keep the address normalized by Catalog.cleanServer plus both
            // credentials, which must be non-empty; M3U profiles keep the address as the playlist.
            if("xtream".equals(mode)){ p.server=Catalog.cleanServer(address); p.user=userField.getText().toString(); p.password=passwordField.getText().toString(); if(p.user.isEmpty()||p.password.isEmpty()){ toast(localized("Identifiants requis.", "Credentials required.")); return; } } else p.playlist=address;
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(url.getWindowToken(),0);
            // Plain HTTP needs an explicit confirmation before connecting
            if (address.startsWith("http://") || p.epg.startsWith("http://")) new AlertDialog.Builder(this).setTitle(localized("Connexion non chiffrée", "Unencrypted connection")).setMessage(localized("HTTP peut exposer les identifiants et les flux sur le réseau. Continuer uniquement si vous faites confiance à ce serveur.", "HTTP may expose credentials and streams on the network. Continue only if you trust this server.")).setNegativeButton(localized("Annuler", "Cancel"),null).setPositiveButton(localized("Continuer", "Continue"),(d,w)->connect(p)).show(); else connect(p);
        }); add(body,connect,-1,-2); focus(name);
    }

    /**
     * Call is work run on the background executor and may throw; Done receives its result on the
     * UI thread.
     */
    interface Call<T>{ T run() throws Exception; }
    interface Done<T>{ void run(T value); }
    <T> void load(String title, Runnable back, Call<T> work, Done<T> done){
        // Shows a spinner page, runs work on the executor and delivers the result through done
        // only if generation still matches the value captured here, meaning no other page or
        // player opened meanwhile. A failure is checked the same way and then replaces the spinner
        // with an error page whose Retry calls load again with the same work and callbacks.
        page(title,back); ProgressBar spinner=new ProgressBar(this); add(body,spinner,dp(48),dp(48)); small(localized("Chargement…", "Loading…")); int epoch=generation;
        // Results are dropped when the user has left the page in the meantime
        executor.execute(() -> { try{ T result=work.run(); runOnUiThread(() -> { if(generation==epoch && !isFinishing()) done.run(result); }); }catch(Exception e){ runOnUiThread(() -> { if(generation!=epoch || isFinishing()) return; page(title,back); heading(localized("Connexion impossible", "Connection failed")); small(localized("Vérifiez l’adresse, vos identifiants et la disponibilité du fournisseur. Réessayez avec une connexion Internet fonctionnelle.", "Check the address, credentials and provider availability. Try again with a working Internet connection.")); Button retry=button(localized("Réessayer", "Retry"), () -> load(title,back,work,done)); add(body,retry,-1,-2); focus(retry); add(body,button(localized("Retour", "Back"), back),-1,-2); }); }
        });
    }
    /**
     * The profile is tested before it is stored: for xtream only Catalog.validate runs and the
     * result is null, so nothing is cached; for M3U the playlist is parsed now, an empty one
     * counts as a failure, and the parsed result fills the catalog cache. The profile joins the
     * list only on success and is removed again if saving the list fails.
     */
    void connect(Catalog.Profile candidate){ load(localized("Connexion", "Connecting"), () -> editProfile(candidate.mode), () -> { if("xtream".equals(candidate.mode)){ Catalog.validate(candidate); return null; } Catalog.Result result=Catalog.playlist(candidate); if(result.items.isEmpty()) throw new IOException("Empty playlist"); return result; }, result -> { profiles.add(candidate); try{ saveProfiles(); }catch(Exception e){ profiles.remove(candidate); toast(localized("Le profil n’a pas pu être enregistré.", "Could not save profile.")); profilesPage(); return; } select(candidate); if(result != null) storePlaylist(result); home(); }); }
    /**
     * Splits the playlist into the three sections by item type, keeping playlist order; items of
     * any other type go into no section.
     */
    void storePlaylist(Catalog.Result result){ playlistEpg=result.epg; for(String type:new String[]{"live","movies","series"}){ List<Catalog.Item> section=new ArrayList<>(); for(Catalog.Item item:result.items) if(type.equals(item.type)) section.add(item); catalogs.put(type,section); } }

    String catalogTitle(String key){ return "live".equals(key) ? localized("Télévision en direct", "Live TV") : "movies".equals(key) ? localized("Films", "Movies") : localized("Séries", "Series"); }
    /**
     * A cached section opens immediately. For M3U the whole playlist is fetched and all three
     * sections are filled at once; for xtream only the requested section is fetched and cached.
     * The profile is captured in p so the work uses the profile that was active when it started.
     */
    void openCatalog(String key){ if(active==null){ home(); return; } final String title=catalogTitle(key); final Catalog.Profile p=active; if(catalogs.containsKey(key)){ listPage(title,catalogs.get(key),this::home); return; } if("m3u".equals(p.mode)) load(title,this::home,() -> Catalog.playlist(p),r->{ storePlaylist(r); listPage(title,catalogs.get(key),this::home); }); else load(title,this::home,() -> Catalog.xtream(p,key),list -> { catalogs.put(key,list); listPage(title,list,this::home); }); }

    /**
     * Returns null for an invalid address, a status other than 200, a body over 2 MB, data that
     * does not decode as an image, or any exception; the connection is disconnected in every case.
     */
    Bitmap fetchLogo(String url){
        HttpURLConnection connection=null;
        try{
            if(!Catalog.validUrl(url)) return null;
            connection=(HttpURLConnection) new URL(url).openConnection(); connection.setConnectTimeout(5000); connection.setReadTimeout(5000); connection.setInstanceFollowRedirects(true); connection.setRequestProperty("User-Agent", "LumenTVPlayer/1.1");
            if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK) return null;
            // Logos larger than 2 MB are skipped
            byte[] buffer=new byte[8192]; ByteArrayOutputStream out=new ByteArrayOutputStream(); InputStream in=connection.getInputStream(); try{ int read; while((read=in.read(buffer))!=-1){ if(out.size()+read>2*1024*1024) return null; out.write(buffer,0,read); } }finally{ in.close(); }
            // Downsample so that the longer side is at most 256 px
            byte[] data=out.toByteArray(); BitmapFactory.Options bounds=new BitmapFactory.Options(); bounds.inJustDecodeBounds=true; BitmapFactory.decodeByteArray(data,0,data.length,bounds); if(bounds.outWidth<=0||bounds.outHeight<=0) return null;
            // The sample size doubles until the longer side divided by it is at most 256: a
            // 1000-pixel logo goes 1000, 500, 250, giving sample 4 and a bitmap about 250 pixels
            // across.
            int size=Math.max(bounds.outWidth,bounds.outHeight), sample=1; while(size/sample>256) sample*=2; BitmapFactory.Options opts=new BitmapFactory.Options(); opts.inSampleSize=sample; return BitmapFactory.decodeByteArray(data,0,data.length,opts);
        }catch(Exception ignored){ return null; } finally { if(connection!=null) connection.disconnect(); }
    }

    /**
     * A type glyph is always added as a placeholder; the logo image sits over it and stays
     * invisible until a bitmap is ready, so a missing or failed logo leaves the glyph showing.
     */
    void attachLogo(FrameLayout holder, Catalog.Item item){
        holder.setBackground(shape(0xFF21394A,0,9)); holder.addView(new MediaGlyph(item.type), new FrameLayout.LayoutParams(dp(36),dp(36),Gravity.CENTER));
        // Empty logo addresses and addresses that failed before are not requested.
        if(item.logo.isEmpty() || unavailableLogos.contains(item.logo)) return;
        ImageView image=new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setPadding(dp(4),dp(4),dp(4),dp(4)); image.setBackground(shape(0xFFE6EDF2,0,9)); image.setVisibility(View.INVISIBLE); holder.addView(image,new FrameLayout.LayoutParams(-1,-1));
        // A cached bitmap is shown at once, without a background task.
        Bitmap cached=logos.get(item.logo); if(cached!=null){ image.setImageBitmap(cached); image.setVisibility(View.VISIBLE); return; }
        // The worker skips the fetch if the page changed before it started, records failures in
        // unavailableLogos, and caches successes even when the page has changed since. The UI
        // update runs only if generation is unchanged, the activity is not finishing and the image
        // is still attached.
        int epoch=generation; logoPool.execute(() -> { if(epoch!=generation) return; Bitmap loaded=logos.get(item.logo); if(loaded==null) loaded=fetchLogo(item.logo); if(loaded==null){ unavailableLogos.add(item.logo); return; } logos.put(item.logo,loaded); final Bitmap ready=loaded; runOnUiThread(() -> { if(epoch!=generation || isFinishing() || !image.isAttachedToWindow()) return; image.setImageBitmap(ready); image.setVisibility(View.VISIBLE); }); });
    }

    /**
     * Search text, selected group, key of the last opened item and page offset; reopening a list
     * with the same instance restores all four.
     */
    static final class ListState { String query="", group="", focused=""; int offset=0; }

    /**
     * A fresh state starts with no filter on the first page.
     */
    void listPage(String title, List<Catalog.Item> all, Runnable back){ listPage(title,all,back,new ListState()); }
    /**
     * Shows a search box, a category picker and one page of results that re-renders in place on
     * every search or category change, so the page itself is not rebuilt.
     */
    void listPage(String title, List<Catalog.Item> all, Runnable back, ListState state){
        page(title,back); channelQueue.clear(); LinearLayout controls = wide()?row():column(); add(body,controls,-1,-2);
        EditText search=new EditText(this); search.setTextColor(WHITE); search.setHintTextColor(MUTED); search.setTextSize(16); search.setSingleLine(true); search.setHint(localized("Rechercher une chaîne ou un titre…", "Search a channel or title…")); search.setPadding(dp(15),dp(10),dp(15),dp(10)); search.setBackground(focusBg(SURFACE)); search.setText(state.query); if(wide()) weight(controls,search); else add(controls,search,-1,-2);
        // Groups are sorted ignoring case, and entry 0 stands for all categories, stored as an
        // empty group. The one-element arrays let click handlers reach the render Runnable and the
        // button, which are assigned after the handlers are written.
        Set<String> groupSet=new TreeSet<>(String.CASE_INSENSITIVE_ORDER); for(Catalog.Item item:all) if(!item.group.isEmpty()) groupSet.add(item.group); List<String> groups=new ArrayList<>(); groups.add(localized("Toutes les catégories", "All categories")); groups.addAll(groupSet); final Runnable[] refresh=new Runnable[1]; final Button[] groupBtn=new Button[1]; Button group=button(state.group.isEmpty()?groups.get(0):state.group,()->{}); groupBtn[0]=group; group.setOnClickListener(v->new AlertDialog.Builder(this).setTitle(localized("Catégorie", "Category")).setItems(groups.toArray(new String[0]),(d,w)->{ state.group=w==0?"":groups.get(w); groupBtn[0].setText(groups.get(w)); state.offset=0; refresh[0].run(); }).show()); if(wide()) weight(controls,group); else add(controls,group,-1,-2);
        LinearLayout results=column(); add(body,results,-1,-2);
        // Holds the card that should take focus after a render; each render resets and refills it.
        final View[] firstResult=new View[1];
        // Renders one page of 24 filtered results
        final Runnable render=() -> {
            // The query is trimmed and lowercased with Locale.ROOT so matching does not depend on
            // the device's case rules.
            results.removeAllViews(); firstResult[0]=null; String query=search.getText().toString().trim().toLowerCase(Locale.ROOT); List<Catalog.Item> filtered=new ArrayList<>();
            // An item passes when its group equals the selected group exactly (or none is
            // selected) and its title and group, joined by a space, contain the query.
            for(Catalog.Item item:all){ if(!state.group.isEmpty() && !item.group.equals(state.group)) continue; if(!query.isEmpty() && !(item.title+" "+item.group).toLowerCase(Locale.ROOT).contains(query)) continue; filtered.add(item); }
            // The offset is clamped to the start of the last page: with 50 results, ((50-1)/24)*24
            // = 48, so an offset of 72 left over from a wider filter becomes 48; with no results
            // it becomes 0.
            add(results,text(filtered.size()+" "+localized("résultats", "results"),14,TEAL,true),-1,-2); int page=24; state.offset=Math.min(state.offset,Math.max(0,((filtered.size()-1)/page)*page)); int pageEnd=Math.min(state.offset+page,filtered.size()); if(filtered.isEmpty()) add(results,text(localized("Aucun contenu dans cette section.", "No content in this section."),17,WHITE,false),-1,-2); int columns=wide()?2:1; LinearLayout rowView=null;
            for(int i=state.offset;i<pageEnd;i++){
                // A new row starts every columns items counted from the page offset, giving two
                // cards per row on wide screens.
                if((i-state.offset)%columns==0){ rowView=row(); add(results,rowView,-1,-2); }
                Catalog.Item it=filtered.get(i); LinearLayout item=row(); item.setPadding(dp(4),dp(4),dp(4),dp(4)); item.setMinimumHeight(dp(72));
                LinearLayout card=row(); card.setPadding(dp(8),dp(8),dp(8),dp(8)); card.setFocusable(true); card.setClickable(true); card.setBackground(focusBg(SURFACE));
                // The logo starts loading as soon as the card is built, while the page is still
                // being filled.
                FrameLayout thumb=new FrameLayout(this); card.addView(thumb,new LinearLayout.LayoutParams(dp(56),dp(48))); attachLogo(thumb,it);
                LinearLayout text=column(); text.setPadding(dp(12),0,dp(5),0); TextView label=text(it.title,tv?17:16,WHITE,true); label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END); text.addView(label);
                if(!it.group.isEmpty()){ TextView g=text(it.group,12,MUTED,false); g.setSingleLine(true); g.setEllipsize(TextUtils.TruncateAt.END); text.addView(g); }
                card.addView(text,new LinearLayout.LayoutParams(0,-2,1)); card.setContentDescription(it.title + " " + it.group);
                // Clicking a live item fills channelQueue with every live item in the filtered
                // list, not just this page, and plays it; other items open their detail page.
                // reopen rebuilds the list with the same state, so search, category, page and
                // focus come back on return.
                final Runnable reopen=()->listPage(title,all,back,state); card.setOnClickListener(v->{ state.focused=it.key(); if("live".equals(it.type)) { channelQueue=new ArrayList<>(); for(Catalog.Item candidate:filtered) if("live".equals(candidate.type)) channelQueue.add(candidate); play(it,reopen,false); } else itemPage(it,reopen); });
                item.addView(card,new LinearLayout.LayoutParams(0,-2,1));
                final Button favorite=button(favorites.containsKey(it.key())?"★":"☆",()->{}); favorite.setTextColor(TEAL); favorite.setContentDescription(localized("Favori","Favorite") + " " + it.title);
                // The star toggles and saves at once and only its own label is updated. The first
                // card becomes the focus target, unless a later card matches state.focused, which
                // then replaces it.
                favorite.setOnClickListener(v->{ if(favorites.containsKey(it.key())) favorites.remove(it.key()); else favorites.put(it.key(),it); saveFavorites(); favorite.setText(favorites.containsKey(it.key())?"★":"☆"); }); item.addView(favorite,new LinearLayout.LayoutParams(dp(52),-2)); weight(rowView,item); if(firstResult[0]==null || it.key().equals(state.focused)) firstResult[0]=card;
            }
            // With two columns and an odd number of cards, an empty weighted view fills the last
            // row so the lone card keeps half the width.
            if(columns==2 && (pageEnd-state.offset)%2==1 && rowView!=null) weight(rowView,new View(this));
            if(filtered.size()>page){
                // Previous steps back 24 results, never below 0, clears the remembered focus,
                // re-renders, scrolls to the top and focuses the first card, or the category
                // button when the page is empty.
                LinearLayout nav=row(); Button previous=button(localized("Précédent","Previous"),()->{ state.offset=Math.max(0,state.offset-page); state.focused=""; refresh[0].run(); scroll.smoothScrollTo(0,0); focus(firstResult[0]!=null?firstResult[0]:group); }); previous.setEnabled(state.offset>0); weight(nav,previous);
                // The page count is a ceiling division: 50 results give (50+23)/24 = 3 pages. Next
                // is disabled on the last page.
                nav.addView(text((state.offset/page+1)+" / "+((filtered.size()+page-1)/page),14,MUTED,true)); Button next=button(localized("Suivant","Next"),()->{ state.offset+=page; state.focused=""; refresh[0].run(); scroll.smoothScrollTo(0,0); focus(firstResult[0]!=null?firstResult[0]:group); }); next.setEnabled(pageEnd<filtered.size()); weight(nav,next); add(results,nav,-1,-2);
            }
        };
        // Assigned before any render so the page and category handlers find the Runnable in place.
        refresh[0]=render;
        // Every keystroke saves the query, returns to the first page, forgets the remembered focus
        // and re-renders synchronously.
        search.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ state.query=s.toString(); state.offset=0; state.focused=""; render.run(); } public void afterTextChanged(Editable s){} });
        // First render, then focus goes to the remembered or first card, or to the category button
        // when there are no results.
        render.run(); focus(firstResult[0]!=null?firstResult[0]:group);
    }

    /**
     * A series item without its own address opens its episode list through a load; other items get
     * a page with a play button, a resume button when a saved position is over 5 seconds, a guide
     * button for live channels and a favorites toggle.
     */
    void itemPage(Catalog.Item item, Runnable back){
        // The profile is captured so the episodes are fetched for the profile active when the page
        // opened.
        if("series".equals(item.type) && item.url.isEmpty()){ Catalog.Profile p=active; load(item.title,back,() -> Catalog.episodes(p,item),episodes -> listPage(item.title,episodes,back)); return; }
        // A detail equal to the text "null" is treated as empty and not shown.
        page(item.title,back); if(!item.group.isEmpty()) small(item.group); if(!item.detail.isEmpty() && !"null".equals(item.detail)) small(item.detail); Runnable current=() -> itemPage(item,back); Button watch=button("live".equals(item.type)?localized("Regarder en direct", "Watch live"):localized("Lire", "Play"), () -> play(item,current,false)); add(body,watch,-1,-2); focus(watch);
        if(!"live".equals(item.type) && position(item) > 5000) add(body,button(localized("Reprendre la lecture", "Resume playback"), () -> play(item,current,true)),-1,-2);
        if("live".equals(item.type)) add(body,button(localized("Guide des émissions", "Program guide"), () -> guide(item,current)),-1,-2);
        // Toggling the favorite saves and then rebuilds this page so the button label matches the
        // new state.
        add(body,button(favorites.containsKey(item.key())?localized("Retirer des favoris","Remove from favorites"):localized("Ajouter aux favoris", "Add to favorites"), () -> { if(favorites.containsKey(item.key())) favorites.remove(item.key()); else favorites.put(item.key(),item); saveFavorites(); current.run(); }),-1,-2);
    }

    void guide(Catalog.Item channel, Runnable back){
        // The profile's own guide address wins; otherwise the address found in the last parsed
        // playlist is used, which may be empty.
        Catalog.Profile p=active; final String source=p.epg.isEmpty()?playlistEpg:p.epg;
        // Each programme gets a card; a start time of 0 or less leaves the time line blank, and
        // times are formatted with the device's short date and time style.
        load(localized("Guide TV", "TV guide"), back, () -> Catalog.guide(p,channel,source), programs -> { page(localized("Guide TV", "TV guide"),back); heading(channel.title); if(programs.isEmpty()) small(localized("Aucune émission disponible pour cette chaîne. Vérifiez la source XMLTV ou le guide fourni par votre abonnement.", "No programs available for this channel. Check the XMLTV source or your provider’s guide.")); DateFormat f=DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT); for(Catalog.Program program:programs){ LinearLayout card=column(); card.setPadding(dp(14),dp(12),dp(14),dp(12)); card.setBackground(shape(SURFACE,0,10)); card.addView(text(program.start>0?f.format(new Date(program.start))+"  –  "+f.format(new Date(program.end)):"",14,TEAL,true)); card.addView(text(program.title,19,WHITE,true)); if(!program.desc.isEmpty()) card.addView(text(program.desc,15,MUTED,false)); add(body,card,-1,-2); }});
    }

    /**
     * One playable address with an optional MIME type hint and a label for the format picker; a
     * null MIME type lets the player detect the format itself.
     */
    static final class StreamChoice { final String url,mime,label; StreamChoice(String u,String m,String l){url=u;mime=m;label=l;} }
    /**
     * The order of the returned list is the order automatic mode tries addresses in. xtream live
     * channels with a stream id get MPEG-TS, then HLS, then MPEG-TS without its extension, then
     * the provider's direct address when it is valid. Any other item gets one choice whose type is
     * guessed from the path extension, plus a forced-HLS fallback for live items whose extension
     * gave no type.
     */
    List<StreamChoice> streamChoices(Catalog.Item item){
        List<StreamChoice> result=new ArrayList<>(); boolean live="live".equals(item.type);
        // The third choice drops the last three characters of the TS address, that is, its ".ts"
        // extension.
        if(live && active!=null && "xtream".equals(active.mode) && !item.streamId.isEmpty()){ result.add(new StreamChoice(Catalog.media(active,"live",item.streamId,"ts"),"video/mp2t","MPEG-TS")); result.add(new StreamChoice(Catalog.media(active,"live",item.streamId,"m3u8"),"application/x-mpegURL","HLS")); String ts=Catalog.media(active,"live",item.streamId,"ts"); result.add(new StreamChoice(ts.substring(0,ts.length()-3),"video/mp2t",localized("MPEG-TS sans extension", "MPEG-TS without extension"))); if(Catalog.validUrl(item.direct)) result.add(new StreamChoice(item.direct,null,localized("Source directe du fournisseur", "Provider direct source"))); }
        else { String mime=null; String path=Uri.parse(item.url).getPath(); path=path==null?"":path.toLowerCase(Locale.ROOT); if(path.endsWith(".m3u8")) mime="application/x-mpegURL"; else if(path.endsWith(".mpd")) mime="application/dash+xml"; else if(path.endsWith(".ts")) mime="video/mp2t"; result.add(new StreamChoice(item.url,mime,localized("Détection automatique", "Automatic detection"))); if(mime==null && "live".equals(item.type)) result.add(new StreamChoice(item.url,"application/x-mpegURL","HLS")); }
        return result;
    }

    /**
     * Tears down the current player, bumps generation, resets all per-stream state and builds the
     * player screen, then starts the first stream choice. Items with an empty address are refused
     * with a toast before anything changes.
     */
    void play(Catalog.Item media, Runnable back, boolean resume){
        if(media.url.isEmpty()){ toast(localized("Adresse vidéo absente.", "Missing video address.")); return; }
        // resume is the only way startPosition is taken from the saved position; a normal play
        // starts from 0.
        stopPlayer(); generation++; backAction=back; playing=media; playerReturn=back; prepared=false; failed=false; autoFormat=true; choiceIndex=0; choices=streamChoices(media); startPosition=resume?position(media):0;
        // Live items become the profile's last channel, and a failed write is ignored. System bars
        // are hidden during playback on every device, not only on TV.
        if("live".equals(media.type) && active!=null){ lastLive=media; try{vault.write("last_live_" + active.id, media.json().toString());}catch(Exception ignored){} } getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        LinearLayout panel=column(); panel.setBackgroundColor(Color.BLACK); panel.setPadding(dp(tv?20:8),dp(6),dp(tv?20:8),dp(10)); LinearLayout top=row(); top.addView(button("‹",back),new LinearLayout.LayoutParams(dp(62),-2)); TextView title=text(media.title,20,WHITE,true); title.setPadding(dp(12),0,0,0); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); top.addView(title,new LinearLayout.LayoutParams(0,-2,1)); add(panel,top,-1,-2);
        // Every layout change of the box refits the surface, so rotation or resizing keeps the
        // aspect ratio.
        videoBox=new FrameLayout(this); videoSurface=new SurfaceView(this); videoSurface.setFocusable(false); videoBox.addView(videoSurface,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER)); panel.addView(videoBox,new LinearLayout.LayoutParams(-1,0,1)); videoBox.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,orr,or)-> fitVideo());
        // The seek bar is created for every item but added only for non-live ones, and stays
        // disabled until the stream is ready and seekable.
        clock=text(localized("Connexion au flux…", "Connecting to stream…"),14,MUTED,false); add(panel,clock,-1,-2); timeline=new SeekBar(this); timeline.setEnabled(false); if(!"live".equals(media.type)) add(panel,timeline,-1,-2);
        // Seek buttons exist only for non-live items, and the format button only for live items
        // with several choices. Reconnect saves the current position and reuses it as the start
        // point, and in automatic mode starts again from the first choice.
        LinearLayout controls=row(); playPause=button(localized("Pause", "Pause"), () -> toggle()); weight(controls,playPause); if(!"live".equals(media.type)){ weight(controls,button("− 15 s", () -> seek(-15000))); weight(controls,button("+ 30 s", () -> seek(30000))); } else if(choices.size()>1){ formatButton=button(localized("Format : Auto", "Format: Auto"), this::chooseFormat); weight(controls,formatButton); } weight(controls,button(localized("Reconnecter", "Reconnect"), () -> { rememberPosition(); startPosition=position(media); if(autoFormat) choiceIndex=0; startStream(); })); add(panel,controls,-1,-2);
        // Channel buttons appear only when channelQueue holds at least two channels; the guide's
        // back action plays this channel again from the start.
        if("live".equals(media.type)){ LinearLayout live=row(); if(channelQueue.size()>1) weight(live,button(localized("‹ Chaîne", "‹ Channel"), () -> changeChannel(-1))); weight(live,button(localized("Guide TV", "TV guide"), () -> guide(media,() -> play(media,back,false)))); final Button favorite=button(favorites.containsKey(media.key())?localized("★ Favori", "★ Favorite"):localized("☆ Favori", "☆ Favorite"), () -> {}); favorite.setOnClickListener(v -> { if(favorites.containsKey(media.key())) favorites.remove(media.key()); else favorites.put(media.key(),media); saveFavorites(); favorite.setText(favorites.containsKey(media.key())?localized("★ Favori", "★ Favorite"):localized("☆ Favori", "☆ Favorite")); }); weight(live,favorite); if(channelQueue.size()>1) weight(live,button(localized("Chaîne ›", "Channel ›"), () -> changeChannel(1))); add(panel,live,-1,-2); }
        setContentView(panel); focus(playPause);
        // Only drags made by the user seek, and only once the stream is ready.
        timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){ public void onProgressChanged(SeekBar s,int p,boolean user){ if(user && prepared && player!=null) player.seekTo(p); } public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){} });
        // Removing the ticker before posting it keeps a single one-second update chain running.
        startStream(); handler.removeCallbacks(ticker); handler.post(ticker);
    }
    /**
     * Finds the playing channel by key and moves with wraparound: with 5 channels at index 0,
     * delta -1 gives (0-1+5)%5 = 4. Passing playerReturn keeps the list page as the back target.
     */
    void changeChannel(int delta){ if(playing==null || channelQueue.size()<2) return; int current=-1; for(int i=0;i<channelQueue.size();i++) if(channelQueue.get(i).key().equals(playing.key())) { current=i; break; } if(current<0) return; int next=(current+delta+channelQueue.size())%channelQueue.size(); play(channelQueue.get(next),playerReturn,false); }
    /**
     * Entry 0 is automatic mode and entry w maps to choice w-1; picking any entry restarts the
     * stream with that selection.
     */
    void chooseFormat(){ String[] labels=new String[choices.size()+1]; labels[0]=localized("Automatique (TS puis HLS)", "Automatic (TS then HLS)"); for(int i=0;i<choices.size();i++) labels[i+1]=choices.get(i).label; int checked=autoFormat?0:choiceIndex+1; new AlertDialog.Builder(this).setTitle(localized("Format du flux", "Stream format")).setSingleChoiceItems(labels,checked,(d,w)->{ d.dismiss(); autoFormat=w==0; choiceIndex=autoFormat?0:w-1; formatButton.setText(autoFormat?localized("Format : Auto", "Format: Auto"):choices.get(choiceIndex).label); startStream(); }).setNegativeButton(localized("Annuler", "Cancel"),null).show(); }

    // Letterboxes the surface to the video's display aspect ratio
    void fitVideo(){
        // Returns once the player screen has been torn down, since the layout listener can still
        // fire afterwards.
        if(videoBox==null || videoSurface==null) return;
        int boxW=videoBox.getWidth(), boxH=videoBox.getHeight();
        // Waits until the box has been laid out with a real size.
        if(boxW<=0 || boxH<=0) return;
        int width=boxW, height=boxH;
        if(lastSize.width>0 && lastSize.height>0){
            // The ratio includes the pixel aspect ratio so streams with non-square pixels are
            // shown at their display shape.
            float videoRatio=(lastSize.width*lastSize.pixelWidthHeightRatio)/lastSize.height;
            float boxRatio=boxW/(float)boxH;
            // A box wider than the video keeps full height and narrows the width: a 1920x1080 box
            // with a 4:3 video gets width round(1080 x 1.333) = 1440; otherwise full width is kept
            // and the height shrinks.
            if(boxRatio>videoRatio) width=Math.round(boxH*videoRatio);
            else height=Math.round(boxW/videoRatio);
        }
        // The surface was added with FrameLayout parameters in play(), so the cast holds.
        FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)videoSurface.getLayoutParams();
        // The parameters are changed only when the size differs, which avoids a needless relayout
        // on every layout pass.
        if(lp.width!=width || lp.height!=height){
            lp.width=width; lp.height=height; lp.gravity=Gravity.CENTER;
            videoSurface.setLayoutParams(lp);
        }
    }
    /**
     * Removes the pending open timeout so it cannot report a failure for a stream that is ready or
     * replaced.
     */
    void cancelOpenTimeout(){ if(openTimeout != null){ handler.removeCallbacks(openTimeout); openTimeout=null; } }
    /**
     * player is set to null before the old engine is released, so its listener, which compares
     * player with its own engine, ignores any late events.
     */
    void releaseEngine(){ cancelOpenTimeout(); if(player != null){ ExoPlayer old=player; player=null; old.clearVideoSurfaceView(videoSurface); old.release(); } prepared=false; lastSize=VideoSize.UNKNOWN; }
    void startStream(){
        // Does nothing when playback has stopped or there are no choices, for example when a
        // delayed retry fires after stopPlayer.
        releaseEngine(); if(playing==null || choices==null || choices.isEmpty()) return;
        // Clears the failure flag and the controls before connecting, so the button shows Pause
        // again and the clock names the format being tried.
        failed=false; timeline.setEnabled(false); playPause.setText(localized("Pause", "Pause")); StreamChoice selected=choices.get(choiceIndex); clock.setText(localized("Connexion : ", "Connecting: ") + selected.label);
        // Connect and read timeouts of 12 and 20 seconds; redirects between HTTP and HTTPS are
        // followed.
        DefaultHttpDataSource.Factory http=new DefaultHttpDataSource.Factory().setUserAgent("LumenTVPlayer/1.1 (Android; Media3)").setConnectTimeoutMs(12000).setReadTimeoutMs(20000).setAllowCrossProtocolRedirects(true);
        DefaultDataSource.Factory source=new DefaultDataSource.Factory(this,http); DefaultExtractorsFactory extractors=new DefaultExtractorsFactory().setTsExtractorFlags(9).setTsExtractorTimestampSearchBytes(282000);
        DefaultMediaSourceFactory factory=new DefaultMediaSourceFactory(source,extractors);
        // Decoder fallback lets the player try another decoder when the preferred one cannot be
        // initialized.
        player=new ExoPlayer.Builder(this,new DefaultRenderersFactory(this).setEnableDecoderFallback(true)).setMediaSourceFactory(factory).build(); final ExoPlayer engine=player; engine.setVideoSurfaceView(videoSurface);
        // The MIME hint is set only when the choice has one.
        MediaItem.Builder item=new MediaItem.Builder().setUri(selected.url); if(selected.mime!=null) item.setMimeType(selected.mime);
        // Every callback first checks that this engine is still the current player, so events from
        // a released engine change nothing.
        engine.addListener(new Player.Listener(){
            // On ready the timeout is cancelled and the seek bar enabled only for seekable
            // non-live items with a known duration. The start position is applied once, when it
            // lies inside the duration, then zeroed so later ready states do not seek again. An
            // ended live stream counts as a failure; an ended non-live item clears its saved
            // position so it starts over next time.
            @Override public void onPlaybackStateChanged(int state){ if(player!=engine) return; if(state==Player.STATE_READY){ cancelOpenTimeout(); prepared=true; failed=false; long duration=engine.getDuration(); timeline.setEnabled(duration>0 && engine.isCurrentMediaItemSeekable() && !"live".equals(playing.type)); if(startPosition>0 && duration>startPosition && engine.isCurrentMediaItemSeekable()){ engine.seekTo(startPosition); startPosition=0; } updatePlayer(); }
                else if(state==Player.STATE_BUFFERING){ if(!failed) clock.setText(localized("Mise en mémoire tampon : ", "Buffering: ") + selected.label); }
                else if(state==Player.STATE_ENDED){ cancelOpenTimeout(); prepared=false; if("live".equals(playing.type)) streamFailure(localized("Le flux direct a pris fin.", "The live stream ended.")); else { positions.remove(playing.key()); savePositions(); clock.setText(localized("Lecture terminée", "Playback ended")); playPause.setText(localized("Lire", "Play")); } } }
            // The reported size is kept and the surface refitted to its aspect ratio.
            @Override public void onVideoSizeChanged(VideoSize videoSize){ if(player==engine){ lastSize=videoSize; fitVideo(); } }
            // While a failure is shown the button keeps its Retry label.
            @Override public void onIsPlayingChanged(boolean value){ if(player==engine && !failed) playPause.setText(value?localized("Pause", "Pause"):localized("Lire", "Play")); }
            // Looks through the cause chain for an HTTP status, so a refused request shows as
            // "HTTP 403" rather than the error code name. streamFailure then either moves to the
            // next choice after 350 ms in automatic mode or shows the message with a Retry button.
            @Override public void onPlayerError(PlaybackException error){ if(player!=engine) return; String code=error.getErrorCodeName(); Throwable cause=error; while(cause!=null){ if(cause instanceof HttpDataSource.InvalidResponseCodeException){ code="HTTP "+((HttpDataSource.InvalidResponseCodeException)cause).responseCode; break; } cause=cause.getCause(); } streamFailure(code); }
        });
        // The engine starts playing as soon as it is prepared.
        engine.setMediaItem(item.build()); engine.prepare(); engine.play();
        // If the stream is not ready within 25 seconds it counts as a failure; the check does
        // nothing when the engine has been replaced meanwhile.
        openTimeout=() -> { if(player==engine && !prepared) streamFailure(localized("Délai de connexion dépassé", "Connection timed out")); }; handler.postDelayed(openTimeout,25000);
    }
    // In automatic mode the next stream format is tried before giving up
    void streamFailure(String code){ cancelOpenTimeout(); prepared=false; failed=true; if(autoFormat && choiceIndex+1<choices.size()){ choiceIndex++; clock.setText(localized("Nouvel essai : ", "Trying next format: ") + choices.get(choiceIndex).label); final ExoPlayer engine=player; handler.postDelayed(() -> { if(player==engine && playing!=null && failed) startStream(); },350); } else { clock.setText(localized("Lecture impossible : ", "Playback failed: ") + code + " · " + choices.get(choiceIndex).label); playPause.setText(localized("Réessayer", "Retry")); } }
    /**
     * Seeks only when ready, seekable and of known length, clamped to the range 0 to duration: 10
     * seconds in, seek(-15000) goes to 0.
     */
    void seek(int delta){ if(prepared && player!=null && player.isCurrentMediaItemSeekable() && player.getDuration()>0) player.seekTo(Math.max(0,Math.min(player.getDuration(),player.getCurrentPosition()+delta))); }
    /**
     * After a failure or the end of playback the button restarts the stream, from the first choice
     * in automatic mode, instead of pausing. Pausing also saves the resume position.
     */
    void toggle(){ if(player==null) return; if(failed || player.getPlaybackState()==Player.STATE_ENDED){ if(autoFormat) choiceIndex=0; startStream(); return; } if(player.getPlayWhenReady()){ player.pause(); playPause.setText(localized("Lire", "Play")); rememberPosition(); } else { player.play(); playPause.setText(localized("Pause", "Pause")); } }
    /**
     * Formats milliseconds as hours, minutes and seconds: 3725000 gives 01:02:05; negative values
     * show as 00:00:00.
     */
    String fmt(long milliseconds){ long seconds=Math.max(0,milliseconds/1000); return String.format(Locale.ROOT,"%02d:%02d:%02d",seconds/3600,(seconds/60)%60,seconds%60); }
    /**
     * Refreshes the display and reschedules itself every second while a player exists; the first
     * tick after the player is gone ends the chain.
     */
    Runnable ticker=new Runnable(){ public void run(){ if(player!=null){ updatePlayer(); handler.postDelayed(this,1000); } } };
    /**
     * Live streams show the live marker and the format in use; other streams update the seek bar
     * and the elapsed and total time, clamped to the int range the seek bar accepts.
     */
    void updatePlayer(){ if(!prepared || player==null || failed || player.getPlaybackState()!=Player.STATE_READY) return; if("live".equals(playing.type)) clock.setText(localized("● EN DIRECT", "● LIVE")+" · "+choices.get(choiceIndex).label); else { long duration=player.getDuration(), current=player.getCurrentPosition(); if(duration>0){ timeline.setMax((int)Math.min(Integer.MAX_VALUE,duration)); timeline.setProgress((int)Math.min(Integer.MAX_VALUE,current)); clock.setText(fmt(current)+" / "+fmt(duration)); } } }
    /**
     * A position is kept only when it is past 5 seconds and more than 5 seconds before a known
     * end; otherwise it is removed so the item starts from the beginning. With an unknown duration
     * any position past 5 seconds is kept.
     */
    void rememberPosition(){ if(player==null || !prepared || playing==null || "live".equals(playing.type)) return; long value=player.getCurrentPosition(), duration=player.getDuration(); if(value>5000 && (duration<=0 || value<duration-5000)) positions.put(playing.key(),(int)Math.min(Integer.MAX_VALUE,value)); else positions.remove(playing.key()); savePositions(); }
    /**
     * The position is saved before the engine is released because rememberPosition reads it from
     * the player.
     */
    void stopPlayer(){ handler.removeCallbacks(ticker); rememberPosition(); releaseEngine(); playing=null; prepared=false; videoBox=null; videoSurface=null; choices=null; }

    /**
     * Media and channel keys are handled only while a player exists and only on key down; they are
     * consumed, and every other key goes to the normal dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e){
        if(player!=null && e.getAction()==KeyEvent.ACTION_DOWN){ boolean going=player.isPlaying() || !failed && player.getPlayWhenReady() && player.getPlaybackState()==Player.STATE_BUFFERING; switch(e.getKeyCode()){
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: toggle(); return true;
        case KeyEvent.KEYCODE_MEDIA_PLAY: if(!going) toggle(); return true;
        case KeyEvent.KEYCODE_MEDIA_PAUSE: if(going) toggle(); return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND: seek(-15000); return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: seek(30000); return true;
            case KeyEvent.KEYCODE_CHANNEL_UP: changeChannel(1); return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN: changeChannel(-1); return true; } }
        return super.dispatchKeyEvent(e);
    }
    /**
     * Back runs the current screen's back action; on home it is null, so the activity handles Back
     * itself.
     */
    @Override public void onBackPressed(){ if(backAction!=null) backAction.run(); else super.onBackPressed(); }
    /**
     * Leaving the app saves the position and pauses playback; it does not resume by itself on
     * return.
     */
    @Override protected void onPause(){ rememberPosition(); if(player!=null && prepared && player.getPlayWhenReady()){ player.pause(); if(playPause!=null) playPause.setText(localized("Lire", "Play")); } super.onPause(); }
    /**
     * shutdownNow interrupts running loads and logo fetches; their UI callbacks also check
     * isFinishing.
     */
    @Override protected void onDestroy(){ stopPlayer(); executor.shutdownNow(); logoPool.shutdownNow(); super.onDestroy(); }

    /**
     * Draws a line icon in TEAL for a kind: "live", "movies" and "series" have their own shapes,
     * and any other kind, such as "favorites", gets a ten-point star alternating radii 19 and 8
     * every 36 degrees from the top. It is hidden from accessibility because neighbouring text
     * carries the meaning.
     */
    class MediaGlyph extends View {
        Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); String kind;
        MediaGlyph(String kind){ super(MainActivity.this); this.kind=kind; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        // Icons are drawn on a 48x48 grid scaled to fit the view
        @Override protected void onDraw(Canvas canvas){
            // Scales the 48-unit grid to the shorter side and centres it: a 96x60 view gets scale
            // 60/48 = 1.25 and is shifted (96-60)/2 = 18 pixels to the right.
            super.onDraw(canvas); float scale=Math.min(getWidth(),getHeight())/48f; canvas.save(); canvas.translate((getWidth()-48*scale)/2,(getHeight()-48*scale)/2); canvas.scale(scale,scale); paint.setColor(TEAL); paint.setStrokeWidth(2.8f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStyle(Paint.Style.STROKE);
            // Outlines are stroked first; the paint switches to fill only for the play triangle
            // drawn last.
            if("live".equals(kind)){ canvas.drawRoundRect(new RectF(5,7,43,35),5,5,paint); canvas.drawLine(15,41,33,41,paint); canvas.drawLine(24,35,24,41,paint); Path p=new Path(); p.moveTo(20,15); p.lineTo(31,21); p.lineTo(20,27); p.close(); paint.setStyle(Paint.Style.FILL); canvas.drawPath(p,paint); }
            else if("movies".equals(kind)){ canvas.drawRoundRect(new RectF(6,15,42,40),4,4,paint); canvas.drawLine(6,16,41,7,paint); canvas.drawLine(8,10,39,2,paint); canvas.drawLine(6,24,42,24,paint); Path p=new Path(); p.moveTo(20,28); p.lineTo(30,33); p.lineTo(20,38); p.close(); paint.setStyle(Paint.Style.FILL); canvas.drawPath(p,paint); }
            else if("series".equals(kind)){ canvas.drawRoundRect(new RectF(6,13,42,38),4,4,paint); canvas.drawLine(13,7,35,7,paint); Path p=new Path(); p.moveTo(19,19); p.lineTo(30,25); p.lineTo(19,31); p.close(); paint.setStyle(Paint.Style.FILL); canvas.drawPath(p,paint); }
            else { Path p=new Path(); for(int i=0;i<10;i++){ double angle=-Math.PI/2+i*Math.PI/5; float radius=i%2==0?19:8; float x=24+(float)Math.cos(angle)*radius,y=24+(float)Math.sin(angle)*radius; if(i==0)p.moveTo(x,y); else p.lineTo(x,y); } p.close(); canvas.drawPath(p,paint); }
            // Undoes the translation and scaling so later drawing on this canvas is unaffected.
            canvas.restore();
        }
    }
}
