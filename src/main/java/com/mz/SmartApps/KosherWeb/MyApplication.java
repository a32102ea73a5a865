/*
 * Holds the Application class and a static helper that installs a process-wide default SSL socket
 * factory for HttpsURLConnection. Its trust manager runs the platform's default validation first.
 * It then also requires a certificate in the chain whose issuer name matches the issuer of some
 * entry in the Android CA store, found through isSafety. Otherwise the check ends in a
 * RuntimeException wrapping a CertificateException. onCreate adds nothing to the superclass, so
 * the factory is installed only where setCustomSSLSocketFactory is called.
 */
package com.mz.SmartApps.KosherWeb;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.CertificateException;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static void setCustomSSLSocketFactory(Context context) {
        try {
            // the system trust manager validates the chain before the issuer check below
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory use the system's default trust anchors.
            factory.init((KeyStore) null);
            X509TrustManager defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
            TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTrustManager.getAcceptedIssuers();
                }
                public void checkClientTrusted(X509Certificate[] certs, String authType) throws java.security.cert.CertificateException {
                    defaultTrustManager.checkClientTrusted(certs, authType);
                    // The loop stops at the first certificate whose issuer is matched; if none
                    // matches, the exception below is raised.
                    for (X509Certificate cert: certs) {
                        if (isSafety(cert)){
                            Log.d(HomeActivity.TAG, "safety: " + cert.getIssuerDN().getName());
                            return;
                        }
                    }
                    try {
                        throw new CertificateException("Server certificate is not trusted. Connection blocked.");
                    } catch (CertificateException e) {
                        throw new RuntimeException(e);
                    }
                }
                public void checkServerTrusted(X509Certificate[] certs, String authType) throws java.security.cert.CertificateException {
                    // A chain the default manager rejects throws here, before the issuer loop
                    // runs.
                    defaultTrustManager.checkServerTrusted(certs, authType);
                    for (X509Certificate cert: certs) {
                        if (isSafety(cert)){
                            Log.d(HomeActivity.TAG, "safety: " + cert.getIssuerDN().getName());
                            return;
                        }
                    }
                    try {
                        throw new CertificateException("Server certificate is not trusted. Connection blocked.");
                    } catch (CertificateException e) {
                        throw new RuntimeException(e);
                    }
                }
            }};

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, null);
            // Affects HttpsURLConnection instances created after this call in the process, not
            // ones already open.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // If any setup step fails, the previous default factory stays in place.
            e.printStackTrace();
        }
    }

    /**
     * Loads the CA store on each call and compares the given certificate's issuer name with the
     * issuer of every stored certificate. For example, a chain certificate issued by "CN=X" passes
     * only if some stored entry also has issuer "CN=X". Load or store errors are printed and lead
     * to false.
     */
    public static boolean isSafety(X509Certificate cert){
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            if (keyStore != null){
                keyStore.load(null, null);
                Enumeration aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = (String) aliases.nextElement();
                    X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                    if (cert.getIssuerDN().equals(certificate.getIssuerDN())){
                        return true;
                    }
                }
            }
        }
        catch (IOException | KeyStoreException | NoSuchAlgorithmException e){
            e.printStackTrace();
        } catch (java.security.cert.CertificateException e) {
            throw new RuntimeException(e);
        }
        return false;
    }
}
