package com.apptimize;

public abstract class RequestBuilder<T extends RequestBuilder<T>> extends AbstractEventBuilder<T, Request>
{
  public RequestBuilder(final RequestExecutor requestExecutor) {
    super(requestExecutor);
  }
  
  @Override
  public Request createRequest() {
    return new Request(this);
  }
}
