/*
 * Builds an incremental update between the previous and the current geocoder schema for each
 * configured country, writing changed records together with per-record update terms. For each
 * country it loads id-to-md5 maps of a compact table from both schemas and sorts ids into added,
 * deleted and modified. It then loads the matching rows in partitions of 10000 ids through a
 * retriever and hands them to a data writer and then a terms writer. Admin centers also get
 * boundary columns built in their incremental table. After all countries, the previous schema name
 * is stored under incremental_base_tngeo_schema in a compiling-info object built for the current
 * schema, and the process tracker is cleared.
 */
package com.fenvovel.search.geocoding.db.processor;

import com.fenvovel.address.common.util.NumericUtils;
import com.fenvovel.search.geocoding.db.common.TGDBExecutor;
import com.fenvovel.search.geocoding.db.common.statement.TGTngeodbStatement;
import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateCode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateDetails;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateStatus;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateTerm;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.exception.ProcessorInterruptionException;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.retrieve.ITnGeoObjRetriever;
import com.fenvovel.search.geocoding.db.retrieve.TnGeoAddressRetriever;
import com.fenvovel.search.geocoding.db.retrieve.TnGeoAdminCenterRetriever;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;
import com.fenvovel.search.geocoding.db.utils.TnGeoCollectionUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoObjUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoUpdateUtils;
import com.fenvovel.search.geocoding.db.writer.AbstractTnGeoDataWriter;
import com.fenvovel.search.geocoding.db.writer.IncrementTermsWriter;
import com.fenvovel.search.geocoding.db.writer.TnGeoAddressWriter;
import com.fenvovel.search.geocoding.db.writer.TnGeoAdminCenterWriter;
import com.fenvovel.search.geocoding.db.writer.TnGeoCompilingInfo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TGDataIncrementalProcessor implements IDBProcessor
{
	/**
	 * Suffixes for the source tables: each is appended to the country's ISO3 name in
	 * implCountryJob, so an ISO3 name such as USA reads from USA_addr_compact in both schemas.
	 */
	public static final String ADDR_COMPACT = "_addr_compact";
	public static final String ADMIN_CENTER_COMPACT = "_admin_center_compact";
	/**
	 * Target table names given to the writers; the boundary log messages prefix the admin one with
	 * the country and an underscore.
	 */
	public static final String ADDR_COMPACT_INCREMENTAL = "addr_compact_incremental";
	public static final String ADMIN_CENTER_COMPACT_INCREMENTAL = "admin_center_compact_incremental";
	
	/** Logger for this class. */
	private static Logger logger = Logger.getLogger(TGDataIncrementalProcessor.class);

	/**
	 * Each country is handled in full, address first and then admin, before the next one starts.
	 * The tracker is switched to that country before any work so that progress is recorded against
	 * it. The two branches are enabled separately by configuration, and the terms writer is built
	 * with true for addresses and false for admin centers.
	 */
	@Override
	public void process() throws ProcessorInterruptionException
	{	
		for(TnGeoCountry country : DBConfiguration.getInstance().getCountries())
		{
			ProcessTracker.getInstance().setCurrentTracker(country);
			if (DBConfiguration.getInstance().generateIncrementalAddress())
			{
				TnGeoAddressWriter addrWriter = new TnGeoAddressWriter(country, DBConfiguration.getInstance().getGeoCoderCurrentSchema(), ADDR_COMPACT_INCREMENTAL, TnGeoAddressTableMode.INCREMENTAL);	
								
				TnGeoAddressRetriever addrRetriever = new TnGeoAddressRetriever();
				
				IncrementTermsWriter termsWriter = new IncrementTermsWriter(country, DBConfiguration.getInstance().getGeoCoderCurrentSchema(), true);
				
				implCountryJob(country, ADDR_COMPACT, addrWriter, termsWriter, addrRetriever);
			}
			if (DBConfiguration.getInstance().generateIncrementalAdmin())
			{
				TnGeoAdminCenterWriter admWriter = new TnGeoAdminCenterWriter(country, DBConfiguration.getInstance().getGeoCoderCurrentSchema(), ADMIN_CENTER_COMPACT_INCREMENTAL, TnGeoAddressTableMode.INCREMENTAL);					
				TnGeoAdminCenterRetriever admRetriever = new TnGeoAdminCenterRetriever();
				
				IncrementTermsWriter termsWriter = new IncrementTermsWriter(country, DBConfiguration.getInstance().getGeoCoderCurrentSchema(), false);
				
				implCountryJob(country, ADMIN_CENTER_COMPACT, admWriter, termsWriter, admRetriever);				
				
				
				// The boolean result only controls the early return inside generateAdminBoundary;
				// whatever it is, the loop goes on to the next country.
				if(!generateAdminBoundary(country, DBConfiguration.getInstance().getGeoCoderPreviousSchema(), DBConfiguration.getInstance().getGeoCoderCurrentSchema()))
				{
					// failures are already logged by generateAdminBoundary
				}
										
			}
		}
		//finally mark base tngeo schema
		TnGeoCompilingInfo tnGeoInfo = new TnGeoCompilingInfo(DBConfiguration.getInstance().getGeoCoderCurrentSchema());
		// Runs once after the country loop, even when both incremental flags were off and no
		// tables were written.
		tnGeoInfo.addInfo("incremental_base_tngeo_schema", DBConfiguration.getInstance().getGeoCoderPreviousSchema());
		
		ProcessTracker.getInstance().clear();
	}
	
	/**
	 * Returns true without touching the database for countries not listed as supporting admin
	 * boundaries, and false if either schema name is blank or any statement fails. The stages run
	 * in a fixed order: add the boundary columns, fill them from the previous schema, fill them
	 * again from the current schema, then optionally drop the boundary array columns. A failure
	 * stops the sequence, and the stages already executed stay applied.
	 */
	private boolean generateAdminBoundary(TnGeoCountry country, String previousSchema, String currentSchema)
	{
        if (!DBConfiguration.getInstance().getCountriesSupportAdminBoundary().contains(country))
        {
        	return true;
        }

        if (StringUtils.isBlank(previousSchema) || StringUtils.isBlank(currentSchema))
        {
        	logger.error("Can't generate boundary since the tngeodb schema is empty.");
        	return false;
        }       
        
		Connection conn = getConnection();		

		String statement1 = TGTngeodbStatement.addBoundaryToTgdbAdminCenterIncre(country, currentSchema);
		if (!TGDBExecutor.executeUpdate(conn, statement1))
		{
			logger.error("Can't add outer_boundary and inner_boundary to "+ country+ "_" + ADMIN_CENTER_COMPACT_INCREMENTAL+" ");
			return false;
		}

		// Timing starts after the columns are added, so the logged cost covers only the update and
		// drop statements.
		long start = System.currentTimeMillis();		
		String statement = TGTngeodbStatement.updateBoundaryOfTgdbAdminCenterIncre(country, previousSchema, currentSchema);		
		
		if (!TGDBExecutor.executeUpdate(conn, statement))
		{
			logger.error("Can't generate outer_boundary and inner_boundary on "+ country+ "_" + ADMIN_CENTER_COMPACT_INCREMENTAL+" ");
			return false;	
		}	
		String statementCurrentBoundary = TGTngeodbStatement.updateBoundaryOfTgdbAdminCenterIncre(country, currentSchema, currentSchema);		
		
		if (!TGDBExecutor.executeUpdate(conn, statementCurrentBoundary))
		{
			logger.error("Can't generate outer_boundary and inner_boundary on "+ country+ "_" + ADMIN_CENTER_COMPACT_INCREMENTAL+" ");
			return false;	
		}
	
		if(DBConfiguration.getInstance().cleanBoundaryArray())
		{
			statement = TGTngeodbStatement.dropBoundaryArrayColumnIncre(country, currentSchema);
			if (!TGDBExecutor.executeUpdate(conn, statement))
			{
				logger.error("Can't drop column outer_boundary and inner_boundary");
				return false;
			}
		}
		// Integer division truncates the duration, so 1999 ms is logged as 1 second.
		logger.info("Process admin boundary successfully, cost is "+(System.currentTimeMillis()-start)/1000+" seconds");		
		return true;
	}

	/**
	 * Diffs the table between the two schemas by md5. For example, previous {1:a, 2:b, 3:c} and
	 * current {2:b, 3:d, 4:e} give deleted [1], modified [3] and added [4], while id 2 is
	 * unchanged and skipped. Added, then deleted, then modified ids are processed, each partition
	 * being written by tnGeoWriter before its terms go to termsWriter.
	 */
	private void implCountryJob(TnGeoCountry country, String tableSuffix, AbstractTnGeoDataWriter tnGeoWriter, AbstractTnGeoDataWriter termsWriter, ITnGeoObjRetriever retriever) throws ProcessorInterruptionException
	{
		String table = country.getIso3Name() + tableSuffix;
		
		String previousSchema = DBConfiguration.getInstance().getGeoCoderPreviousSchema();
		String currentSchema = DBConfiguration.getInstance().getGeoCoderCurrentSchema();
		
		Map<BigDecimal,BigDecimal> previousSet = getIDandMd5(previousSchema, table);
		Map<BigDecimal,BigDecimal> currentSet = getIDandMd5(currentSchema, table);
		
		List<BigDecimal> added = new ArrayList<BigDecimal>();
		List<BigDecimal> modified = new ArrayList<BigDecimal>();
		List<BigDecimal> deleted = new ArrayList<BigDecimal>();		
		
		//whole set will be covered
		for(BigDecimal previousId : previousSet.keySet())
		{
			if (!currentSet.containsKey(previousId))
			{
				deleted.add(previousId);
			}
		}		
		for(BigDecimal currentId : currentSet.keySet())
		{
			if (previousSet.containsKey(currentId))
			{
				// BigDecimal.equals also compares scale, so two md5 values are treated as equal
				// only when both value and scale match.
				if (!previousSet.get(currentId).equals(currentSet.get(currentId)))
				{
					modified.add(currentId);
				}
			}
			else
			{
				added.add(currentId);
			}
		}
		//begin execution
		logger.info(modified.size()+" records have been modified.");
		logger.info(deleted.size()+" records have been deleted.");
		logger.info(added.size()+" records have been added.");			
		
		// Each partition is loaded, written and turned into terms before the next one is read, so
		// the objects held at any time are limited to one partition.
		List<List<BigDecimal>> ids = TnGeoCollectionUtils.splitToBuckets(added, 10000);
		
		for(List<BigDecimal> partition : ids)
		{
			// Added rows exist only in the current schema, so they are read from there and their
			// term records the current uni DB ids.
			List<TnGeoObject> writeObjs = retrieveObjs(currentSchema, table, TnGeoUpdateStatus.ADDED, partition, retriever);
			
			tnGeoWriter.write(writeObjs);
			
			//generate term writes
			List<TnGeoUpdateTerm> terms = new ArrayList<TnGeoUpdateTerm>(partition.size());
			for(TnGeoObject retrievedObj : writeObjs)
			{
				TnGeoUpdateTerm term = new TnGeoUpdateTerm();
				term.setUpdateStatus(TnGeoUpdateStatus.ADDED);
				term.setUpdateCode(TnGeoUpdateCode.ADDED);
				term.setTnGeoId(retrievedObj.getTngeoId());
				term.setSpaceId(TnGeoObjUtils.getSpaceId(retrievedObj));				
				term.setCurrent(retrievedObj.getUniDBIDs().toString());
				terms.add(term);
			}
			termsWriter.write(terms);
		}
		ids = TnGeoCollectionUtils.splitToBuckets(deleted, 10000);
		for(List<BigDecimal> partition : ids)
		{
			// Deleted rows no longer exist in the current schema, so they are read from the
			// previous one and their term records the previous uni DB ids instead.
			List<TnGeoObject> writeObjs = retrieveObjs(previousSchema, table, TnGeoUpdateStatus.DELETED, partition, retriever);
			
			tnGeoWriter.write(writeObjs);
			
			//generate term writes
			List<TnGeoUpdateTerm> terms = new ArrayList<TnGeoUpdateTerm>(partition.size());
			for(TnGeoObject retrievedObj : writeObjs)
			{
				TnGeoUpdateTerm term = new TnGeoUpdateTerm();
				term.setUpdateStatus(TnGeoUpdateStatus.DELETED);
				term.setUpdateCode(TnGeoUpdateCode.DELETED);
				term.setTnGeoId(retrievedObj.getTngeoId());
				term.setSpaceId(TnGeoObjUtils.getSpaceId(retrievedObj));				
				term.setPrevious(retrievedObj.getUniDBIDs().toString());
				terms.add(term);
			}
			termsWriter.write(terms);
		}
		ids = TnGeoCollectionUtils.splitToBuckets(modified, 10000);
		for(List<BigDecimal> partition : ids)
		{
			// Modified objects arrive with update details built by comparing both versions, and
			// those details already hold the terms; only the space id is filled in here.
			List<TnGeoObject> writeObjs = retrieveModifiedObjs(currentSchema, previousSchema, table, TnGeoUpdateStatus.MODIFIED, partition, retriever);
			
			tnGeoWriter.write(writeObjs);
			
			//generate term writes
			List<TnGeoUpdateTerm> terms = new ArrayList<TnGeoUpdateTerm>(30000);
			for(TnGeoObject retrievedObj : writeObjs)
			{
				TnGeoUpdateDetails details = retrievedObj.getUpdateDetails();
				for(TnGeoUpdateTerm term : details.getUpdateTerms())
				{
					term.setSpaceId(TnGeoObjUtils.getSpaceId(retrievedObj));
					terms.add(term);
				}
			}
			termsWriter.write(terms);
		}
	}

	/**
	 * Issues one query per id on a single statement with a fetch size of 1000. Every row returned
	 * is converted by the retriever and tagged with updateStatus, so an id that matches several
	 * rows yields several objects. Rows the retriever returns as null are logged and left out.
	 * SQL, parsing and stumbling errors are logged with their stack and rethrown as
	 * ProcessorInterruptionException carrying only the message.
	 */
	private List<TnGeoObject> retrieveObjs(String schema, String table, TnGeoUpdateStatus updateStatus, List<BigDecimal> ids, ITnGeoObjRetriever retriever) throws ProcessorInterruptionException
	{
		Connection conn = null;
		Statement statement = null;
		List<TnGeoObject> objs = new ArrayList<TnGeoObject>();

		try
		{
			conn = getConnection();
			statement = conn.createStatement();
			statement.setFetchSize(1000);
			
			long start = System.currentTimeMillis();
			int sizeToLoad = ids.size();
			int count = 0;
			for(BigDecimal idx : ids)
			{
				count++;
				// Progress is printed every 1000 ids and ends in a carriage return so that each
				// update overwrites the same console line; at count 2000 of 10000 ids the raw
				// value is 100*2000/10000 = 20.0 before trimming.
				if (count % 1000 == 0)
				{
					long updateStart = System.currentTimeMillis();
					double percentage = NumericUtils.trim((double)(100*count)/(double)sizeToLoad);
					System.out.print("Loading... "+percentage+"%. elapsed "+(updateStart-start)+" ms\r");
				}
				
				String sql = "select * from " + schema + "." +table + " where id= "+idx.toString();

				ResultSet result = statement.executeQuery(sql);
				while(result.next())
				{
					TnGeoObject obj = retriever.retrieve(result);
					if (obj != null)
					{						
						obj.setStatus(updateStatus);
						objs.add(obj);
					}
					else
					{
						logger.error("Record can't be retrieved from "+schema+'.'+table+", id is "+idx);
					}
				}
			}
			long end = System.currentTimeMillis();
			logger.info(objs.size()+" records have been retrieved from "+schema+"."+table+", elapsed "+(end-start)+" ms");
		}
		catch(SQLException e)
		{
			logger.error(e.getMessage(), e);
			throw new ProcessorInterruptionException(e.getMessage());
		}
		catch (RecordParsingException e)
		{	
			logger.error(e.getMessage(), e);
			throw new ProcessorInterruptionException(e.getMessage());
		}
		catch (StumblingException e)
		{
			logger.error(e.getMessage(), e);
			throw new ProcessorInterruptionException(e.getMessage());
		}
		return objs;
	}


	/**
	 * For each id, reads the row from the current schema and then from the previous one, and
	 * compares the two to build the update details. When an id has several rows, each extra row is
	 * logged as a duplicate and the last one read is kept.
	 */
	private List<TnGeoObject> retrieveModifiedObjs(String schema, String schemaPrevious, String table, TnGeoUpdateStatus updateStatus, List<BigDecimal> ids, ITnGeoObjRetriever retriever) throws ProcessorInterruptionException
	{
		Connection conn = null;
		Statement statement = null;
		List<TnGeoObject> objs = new ArrayList<TnGeoObject>();

		try
		{
			conn = getConnection();
			statement = conn.createStatement();
			statement.setFetchSize(1000);
			
			long start = System.currentTimeMillis();
			int sizeToLoad = ids.size();
			int count = 0;
			for(BigDecimal idx : ids)
			{
				count++;
				if (count % 1000 == 0)
				{
					double percentage = NumericUtils.trim((double)(100*count)/(double)sizeToLoad);
					long updateStart = System.currentTimeMillis();
					System.out.print("Loading... "+percentage+"%. elapsed "+(updateStart-start)+" ms\r");
				}
				
				// get entry in schema
				String sql = "select * from " + schema + "." +table + " where id= "+idx.toString();
				TnGeoObject obj = null;
				// The current result set is consumed completely before the next query, because
				// running another query on the same JDBC Statement closes the ResultSet it
				// returned before.
				ResultSet result = statement.executeQuery(sql);
				int emptyResult = 0;
				while(result.next())
				{
					if (emptyResult > 0)
					{
						logger.error("Duplicated ID Error! "+schema+"."+table+", id = "+idx.toString());
					}
					obj = retriever.retrieve(result);
					if (obj != null)
					{						
						obj.setStatus(updateStatus);
					}
					emptyResult++;
				}
				
				//get entry in schemaPrevious
				TnGeoObject previousObj = null;	
				emptyResult = 0;
				sql = "select * from " + schemaPrevious + "." +table + " where id= "+idx.toString();
				ResultSet previousResult = statement.executeQuery(sql);
				while(previousResult.next())
				{
					if (emptyResult > 0)
					{
						logger.error("Duplicated ID Error! "+schemaPrevious+"."+table+", id = "+idx.toString());
					}
					previousObj = retriever.retrieve(previousResult);
					if (obj != null)
					{						
						obj.setStatus(updateStatus);
					}
					emptyResult++;
				}
				
				//now merge jobs
				HashSet<TnGeoUpdateCode> codeSet = new HashSet<TnGeoUpdateCode>();
				TnGeoUpdateDetails details = null;
				// The comparison is chosen from the runtime type of both versions. If either one
				// is null (no row found, or the retriever returned null) or the two types differ,
				// instanceof fails for both branches and the id is logged and skipped by the
				// continue.
				if (previousObj instanceof TnGeoAddressRecord && obj instanceof TnGeoAddressRecord)
				{
					TnGeoAddressRecord previousAddr = (TnGeoAddressRecord)previousObj;
					TnGeoAddressRecord addr = (TnGeoAddressRecord)obj;
					details = TnGeoUpdateUtils.getAddressUpdateCodes(previousAddr, addr);
				}
				else if (previousObj instanceof TnGeoAdminCenterRecord && obj instanceof TnGeoAdminCenterRecord)
				{
					TnGeoAdminCenterRecord previousCenter = (TnGeoAdminCenterRecord)previousObj;
					TnGeoAdminCenterRecord center = (TnGeoAdminCenterRecord)obj;
					details = TnGeoUpdateUtils.getAdminCenterUpdateCode(previousCenter, center);
				}
				else
				{
					logger.error("Unknown object type which can't be cast.");
					continue;
				}

				obj.setUpdateCodes(codeSet);
				// These details are what implCountryJob later reads to build the terms for
				// modified records.
				obj.setUpdateDetails(details);
				objs.add(obj);
			}
			long end = System.currentTimeMillis();
			logger.info(objs.size()+" records have been retrieved from "+schema+"."+table+", elapsed "+(end-start)+" ms");
		}
		catch(SQLException e)
		{
			logger.error(e.getMessage(), e);
			throw new ProcessorInterruptionException(e.getMessage());
		}
		catch (RecordParsingException e)
		{	
			logger.error(e.getMessage(), e);
			throw new ProcessorInterruptionException(e.getMessage());
		}
		catch (StumblingException e)
		{
			logger.error(e.getMessage(), e);
			throw new ProcessorInterruptionException(e.getMessage());
		}
		return objs;
	}	
	
	/**
	 * Loads the whole id and md5 column pair of the table into memory, with the md5 read as a
	 * BigDecimal. If an id appears more than once, HashMap.put keeps the md5 of the last row read.
	 * An empty table gives an empty map, so every id on the other side counts as added or deleted.
	 */
	private Map<BigDecimal,BigDecimal> getIDandMd5(String schema, String table) throws ProcessorInterruptionException
	{
		ResultSet result = null;
		Statement statement = null;
		Map<BigDecimal,BigDecimal> idSet = new HashMap<BigDecimal,BigDecimal>();
		
		try
		{
    		long start = System.currentTimeMillis();
    		
    		Connection conn = getConnection();
    		statement = conn.createStatement();
    		
    		String sql = "select id, md5 from " + schema + "." +table + ";";
    		
    		result = statement.executeQuery(sql);
    		while(result.next())
    		{
    			BigDecimal id = result.getBigDecimal(1);
    			BigDecimal md5 = result.getBigDecimal(2);
    			idSet.put(id, md5);
    		}
    		
    		long end = System.currentTimeMillis();
    		logger.info(idSet.size()+" records have been loaded from "+schema+"."+table+" elapsed "+(end-start)+"ms");
		}
		catch(SQLException e)
		{
			logger.error(e.getMessage(), e);
			throw new ProcessorInterruptionException(e.getMessage());
		}
        
		return idSet;
	}

	/**
	 * Gets a connection from the shared connector. On DBConnectionException it closes the
	 * connector, prints the stack trace and returns null instead of throwing, so callers receive
	 * null when connecting fails.
	 */
	private Connection getConnection()
	{
		Connection con = null;
		try
		{
			con = TGDBConnector.getInstance().getConnection();
		}
		catch (DBConnectionException e)
		{
			//in case any error happens
			TGDBConnector.getInstance().close();
			e.printStackTrace();
		}
		return con;
	}
}
