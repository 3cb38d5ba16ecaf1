/*
 * Registers the inksearch Java classes with the engine factories, so that native type codes and
 * error codes can be turned into Java objects and exceptions. All the work happens in the static
 * initializer, which runs once, when the class is first initialized; the empty initialize method
 * gives callers a way to force that step. Each block pairs a VO_INKSEARCH_T type value with a
 * class for EngineObjectFactory, and the last two blocks pair VO_INKSEARCH_ERR codes with
 * exception classes for ExceptionFactory. Classes are resolved by name through loadClass, and the
 * results are kept in the package-visible static fields.
 */
package com.zensatro.myscript.internal.inksearch;

import com.zensatro.myscript.internal.engine.EngineObjectFactory;
import com.zensatro.myscript.internal.engine.ExceptionFactory;

public final class ServiceInitializer {

	/**
	 * Cache fields for the resolved classes, one per registration below; they have no
	 * initializers, so each one is still null when the static block reaches it.
	 */
	static Class indexerClass;
	static Class unstructuredInputIndexerClass;
	static Class structuredInputIndexerClass;
	static Class unstructuredInputSlimIndexerClass;
	static Class structuredInputSlimIndexerClass;
	static Class indexClass;
	static Class queryClass;
	static Class vocabularyQueryClass;
	static Class stringQueryClass;
	static Class orQueryClass;
	static Class andQueryClass;
	static Class andNotQueryClass;
	static Class nearQueryClass;
	static Class finderClass;
	static Class findResultClass;
	static Class occurrenceIteratorClass;
	static Class occurrenceCharacterIteratorClass; 
	static Class missingIndexExceptionClass;
	static Class missingQueryExceptionClass;

	/**
	 * If any loadClass call fails, its error escapes this block and the class is marked as failed
	 * to initialize, so the remaining registrations are skipped and later uses of the class fail
	 * too.
	 */
	static
	{
		{
			final int _type = VO_INKSEARCH_T.VO_Indexer.getValue();
			// The field is null at this point, so the class is loaded and stored in the field
			// within the same expression; the ternary would skip loading only if the field were
			// already set.
			final Class _class = (indexerClass == null) ? indexerClass = loadClass("com.zensatro.myscript.inksearch.Indexer"): indexerClass;
			// From here on, the engine factory maps this type value to the Indexer class; the
			// blocks that follow repeat the same pattern for each of the other object types.
			EngineObjectFactory.register(_type, _class);
		}
		{
			final int _type = VO_INKSEARCH_T.VO_UnstructuredInputIndexer.getValue();
			final Class _class = (unstructuredInputIndexerClass == null) ? unstructuredInputIndexerClass = loadClass("com.zensatro.myscript.inksearch.UnstructuredInputIndexer"): unstructuredInputIndexerClass;
			EngineObjectFactory.register(_type, _class);
		}
		{
			final int _type = VO_INKSEARCH_T.VO_StructuredInputIndexer.getValue();
			final Class _class = (structuredInputIndexerClass == null) ? structuredInputIndexerClass = loadClass("com.zensatro.myscript.inksearch.StructuredInputIndexer"): structuredInputIndexerClass;
			EngineObjectFactory.register(_type, _class);
		}
		{
			final int _type = VO_INKSEARCH_T.VO_UnstructuredInputSlimIndexer.getValue();
			final Class _class = (unstructuredInputSlimIndexerClass == null) ? unstructuredInputSlimIndexerClass = loadClass("com.zensatro.myscript.inksearch.UnstructuredInputSlimIndexer"): unstructuredInputSlimIndexerClass;
			EngineObjectFactory.register(_type, _class);
		}
		{
			final int _type = VO_INKSEARCH_T.VO_StructuredInputSlimIndexer.getValue();
			final Class _class = (structuredInputSlimIndexerClass == null) ? structuredInputSlimIndexerClass = loadClass("com.zensatro.myscript.inksearch.StructuredInputSlimIndexer"): structuredInputSlimIndexerClass;
			EngineObjectFactory.register(_type, _class);
		}
		{
			final int _type = VO_INKSEARCH_T.VO_Index.getValue();
			final Class _class = (indexClass == null) ? indexClass = loadClass("com.zensatro.myscript.inksearch.Index"): indexClass;
			EngineObjectFactory.register(_type, _class);
		}
		{
			final int _type = VO_INKSEARCH_T.VO_Query.getValue();
			final Class _class = (queryClass == null) ? queryClass = loadClass("com.zensatro.myscript.inksearch.Query"): queryClass;
			EngineObjectFactory.register(_type, _class);
		}
		{
			final int _type = VO_INKSEARCH_T.VO_VocabularyQuery.getValue();
			final Class _class = (vocabularyQueryClass == null) ? vocabularyQueryClass = loadClass("com.zensatro.myscript.inksearch.VocabularyQuery"): vocabularyQueryClass;
			EngineObjectFactory.register(_type, _class);
		}
		{
			final int _type = VO_INKSEARCH_T.VO_StringQuery.getValue();
			final Class _class = (stringQueryClass == null) ? stringQueryClass = loadClass("com.zensatro.myscript.inksearch.StringQuery"): stringQueryClass;
			EngineObjectFactory.register(_type, _class);
		}
		{
			final int _type = VO_INKSEARCH_T.VO_OrQuery.getValue();
			final Class _class = (orQueryClass == null) ? orQueryClass = loadClass("com.zensatro.myscript.inksearch.OrQuery"): orQueryClass;
			EngineObjectFactory.register(_type, _class);
		}
		{
			final int _type = VO_INKSEARCH_T.VO_AndQuery.getValue();
			final Class _class = (andQueryClass == null) ? andQueryClass = loadClass("com.zensatro.myscript.inksearch.AndQuery"): andQueryClass;
			EngineObjectFactory.register(_type, _class);
		}
		{
			final int _type = VO_INKSEARCH_T.VO_AndNotQuery.getValue();
			final Class _class = (andNotQueryClass == null) ? andNotQueryClass = loadClass("com.zensatro.myscript.inksearch.AndNotQuery"): andNotQueryClass;
			EngineObjectFactory.register(_type, _class);
		}
		{
			final int _type = VO_INKSEARCH_T.VO_NearQuery.getValue();
			final Class _class = (nearQueryClass == null) ? nearQueryClass = loadClass("com.zensatro.myscript.inksearch.NearQuery"): nearQueryClass;
			EngineObjectFactory.register(_type, _class);
		}
		{
			final int _type = VO_INKSEARCH_T.VO_Finder.getValue();
			final Class _class = (finderClass == null) ? finderClass = loadClass("com.zensatro.myscript.inksearch.Finder"): finderClass;
			EngineObjectFactory.register(_type, _class);
		}
		{
			final int _type = VO_INKSEARCH_T.VO_FindResult.getValue();
			final Class _class = (findResultClass == null) ? findResultClass = loadClass("com.zensatro.myscript.inksearch.FindResult"): findResultClass;
			EngineObjectFactory.register(_type, _class);
		}
		{
			final int _type = VO_INKSEARCH_T.VO_OccurrenceIterator.getValue();
			final Class _class = (occurrenceIteratorClass == null) ? occurrenceIteratorClass = loadClass("com.zensatro.myscript.inksearch.OccurrenceIterator"): occurrenceIteratorClass;
			EngineObjectFactory.register(_type, _class);
		}
		{
			final int _type = VO_INKSEARCH_T.VO_OccurrenceCharacterIterator.getValue();
			final Class _class = (occurrenceCharacterIteratorClass == null) ? occurrenceCharacterIteratorClass = loadClass("com.zensatro.myscript.inksearch.OccurrenceCharacterIterator"): occurrenceCharacterIteratorClass;
			EngineObjectFactory.register(_type, _class);
		}
		{
			// These last two blocks register error codes rather than object types, mapping native
			// failure codes to exception classes through ExceptionFactory.
			final int _type = VO_INKSEARCH_ERR.VO_MISSING_INDEX.getValue();
			final Class _class = (missingIndexExceptionClass == null) ? missingIndexExceptionClass = loadClass("com.zensatro.myscript.inksearch.MissingIndexException"): missingIndexExceptionClass;
			ExceptionFactory.register(_type, _class);	
		}
		{
			final int _type = VO_INKSEARCH_ERR.VO_MISSING_QUERY.getValue();
			final Class _class = (missingQueryExceptionClass == null) ? missingQueryExceptionClass = loadClass("com.zensatro.myscript.inksearch.MissingQueryException"): missingQueryExceptionClass;
			ExceptionFactory.register(_type, _class);	
		}
	}
	/**
	 * Private, so no instances are made; only the static state is used.
	 */
	private ServiceInitializer() {}
	/**
	 * Has no body; calling it forces class initialization, so the static block runs on the first
	 * call and later calls do nothing.
	 */
	public static final void initialize() {}
    /**
     * Class.forName with a single argument also initializes the loaded class, so each registered
     * class's own static setup runs here.
     */
    static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// A static initializer cannot throw the checked ClassNotFoundException, so it is
			// rethrown as a NoClassDefFoundError with the original as its cause; because that is
			// an Error, it leaves the static block without being wrapped.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
