/*
 * Cache key pairing a class name with a class loader; it holds the loader weakly, so the key does
 * not keep it reachable.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import java.lang.ref.WeakReference;

class LoaderCacheKey
{
  private final String name;
  private final int hash;
  private final WeakReference<ClassLoader> loaderRef;

  LoaderCacheKey(String name, ClassLoader loader)
  {
    this.name = name;
    this.loaderRef = new  WeakReference<ClassLoader>(loader);
    // A null loader adds 0, so the hash is just the name's hash.
    this.hash = name.hashCode() ^ (loader != null ? loader.hashCode() : 0);
  }
  
  public int hashCode()
  {
    return this.hash;
  }

  public boolean equals(Object rhs)
  {
    boolean isEqual = (this == rhs);
    if(!isEqual)
    {
      if(rhs instanceof LoaderCacheKey)
      {
        LoaderCacheKey rhsKey = (LoaderCacheKey)rhs;
        // Keys match only with the same loader object; once both loaders are collected, both
        // references return null and such keys match.
        isEqual = (this.hash == rhsKey.hash &&
                   this.name.equals(rhsKey.name) &&
                   this.loaderRef.get() == rhsKey.loaderRef.get());
      }
    }
    return isEqual;
  }
}
