/*
 * AbstractEventBuilder subclass that adds no fields; build passes the builder to a new Request.
 */
package com.apptimize;

public abstract class RequestBuilder<T extends RequestBuilder<T>> extends AbstractEventBuilder<T, Request>
{
  public RequestBuilder(final BuilderOwner requestExecutor) {
    super(requestExecutor);
  }
  
  @Override
  public Request build() {
    return new Request(this);
  }
}
