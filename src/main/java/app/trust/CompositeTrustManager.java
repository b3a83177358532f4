/*
 * Combines several X509TrustManagers into one that accepts a certificate chain as soon as any
 * member accepts it, trying members in the order given. It rejects the chain only when every
 * member rejects it. It reports the union of all members' accepted issuers. Null entries are
 * dropped when it is built.
 */
package app.trust;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.X509TrustManager;

public class CompositeTrustManager implements X509TrustManager
{
  /**
   * Non-null members, kept in the order supplied.
   */
  private final List trustManagers = new LinkedList();

  /**
   * Each element must be an X509TrustManager or null; any other type throws ClassCastException
   * during the cast.
   */
  public CompositeTrustManager(List managers)
  {
    Iterator iterator = managers.iterator();
    while (iterator.hasNext())
    {
    	X509TrustManager trustManager = (X509TrustManager)iterator.next();
      if (trustManager != null)
        this.trustManagers.add(trustManager);
    }
  }

  /**
   * Only a CertificateException from a member is skipped; any other exception propagates
   * immediately.
   */
  @Override
  public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException
  {
    // The chain is accepted as soon as one of the managers trusts it
    Iterator iterator = this.trustManagers.iterator();
    while (iterator.hasNext())
      try
      {
    	X509TrustManager trustManager = (X509TrustManager)iterator.next();
        trustManager.checkClientTrusted(certificates, authType);
        return;
      }
      catch (CertificateException certificateException)
      {
        continue;
      }
    // Reached when every member rejected the chain or there are no members.
    throw new CertificateException("None of the TrustManagers trust this certificate chain");
  }

  @Override
  public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException
  {
    // The chain is accepted as soon as one of the managers trusts it
    Iterator iterator = this.trustManagers.iterator();
    while (iterator.hasNext())
      try
      {
    	X509TrustManager trustManager = (X509TrustManager)iterator.next();
        trustManager.checkServerTrusted(certificates, authType);
        return;
      }
      catch (CertificateException certificateException)
      {
        continue;
      }
    // With an empty member list this throw happens for every chain.
    throw new CertificateException("None of the TrustManagers trust this certificate chain");
  }

  /**
   * Concatenates each member's issuers in member order, keeping duplicates; with no members the
   * array is empty.
   */
  @Override
  public X509Certificate[] getAcceptedIssuers()
  {
    LinkedList issuers = new LinkedList();
    Iterator iterator = this.trustManagers.iterator();
    while (true)
    {
      if (!iterator.hasNext())
        return (X509Certificate[])issuers.toArray(new X509Certificate[issuers.size()]);
      X509Certificate[] acceptedIssuers = ((X509TrustManager)iterator.next()).getAcceptedIssuers();
      int count = acceptedIssuers.length;
      for (int index = 0; index < count; index++)
        issuers.add(acceptedIssuers[index]);
    }
  }
}
