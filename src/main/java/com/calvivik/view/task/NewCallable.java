package com.calvivik.view.task;

import com.calvivik.view.http.CustomMultipartEntity;

/**
 * A background job that sends a multipart upload. EMobileTask.doAsyncProgress hands it an entity
 * whose progress it shows.
 */
public abstract class NewCallable<T> {

	public abstract T call(CustomMultipartEntity multipartEntity) throws Exception;

}
