package egovframework.baseframework.data;

import egovframework.baseframework.util.SessionHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.egovframe.rte.psl.dataaccess.EgovAbstractMapper;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Repository;

/**
 * MyBatis DAO bound to sqlSessionOne; subclasses rebind to another session by overriding the
 * setter. All interface methods copy the session isEasyAdmin into params; arrayList and
 * hashSetList do not.
 */
@Repository("coviMapperOne")
public class CoviMapperOne extends EgovAbstractMapper implements CoviCommonRepository {

	@Resource(name="sqlSessionOne")
	@Override
	public void setSqlSessionFactory(SqlSessionFactory sqlSession) {
		super.setSqlSessionFactory(sqlSession);
	}
	
	/**
	 * 
	* <PRE>
	* Select-유일한 리턴값
	*
	* @param id
	* @param params
	* @return
	* @throws DataAccessException
	*  
	* -----------------------------------------------------------------------------------------------
	*/
	@Override
	public CoviMap select(String id, CoviMap params) throws DataAccessException {
		CoviMap result = null;
		
		if(params != null) {
			params.setConvertJSONObject(false);	
		}
		
		//	세션의 isEasyAdmin 값을 파라미터에 채움
		if(params != null){
			// Overwrites any caller-supplied isEasyAdmin; with null params the statement runs
			// without it.
			params.put("isEasyAdmin", SessionHelper.getSession("isEasyAdmin"));
		}
		
		Object obj = super.selectOne(id, params);
		
		// No row yields an empty CoviMap, never null. More than one row makes MyBatis selectOne
		// throw.
		if(obj != null){
			result = (CoviMap) obj;	
		} else {
			result = new CoviMap();
		}
		
		return result;
	}

	/**
	 * 
	* <PRE>
	* Select-List 조회
	*
	* @param id
	* @param params
	* @return
	* @throws DataAccessException
	*  
	* -----------------------------------------------------------------------------------------------
	*/
	@Override
	public CoviList list(String id, CoviMap params) throws DataAccessException {
		
		CoviList result = null;
		
		if(params != null) {
			params.setConvertJSONObject(false);	
		}
		
		//	세션의 isEasyAdmin 값을 파라미터에 채움
		if(params != null){
			
			params.put("isEasyAdmin", SessionHelper.getSession("isEasyAdmin"));
		}

		List list = super.selectList(id, params);
		
		// The result is never null; no rows give an empty list.
		if(list != null){
			result = new CoviList(list);	
		} else {
			result = new CoviList();
		}
		
		return result;
	}
	
	/**
	 * 
	* <PRE> 
	* 조회 결과 List를 CoviList로 옮겨 저장
	*
	* @param id
	* @param params
	* @return
	* @throws DataAccessException
	*  
	* -----------------------------------------------------------------------------------------------
	*/
	@SuppressWarnings({ "unused", "unchecked", "rawtypes" })
	public CoviList arrayList(String id, CoviMap params) throws DataAccessException {
		
		CoviList result = null;
		
		if(params != null) {
			params.setConvertJSONObject(false);	
		}
		
		// Unlike list, no isEasyAdmin is added, so the statement cannot rely on that parameter.
		ArrayList list = (ArrayList) super.selectList(id, params);
		
		if(list != null){
			result = new CoviList();
			for(int i =0; i<list.size(); i++){
				result.add(list.get(i));
			}
		} else {
			result = new CoviList();
		}
		
		return result;
	}
	
	/**
	 * 
	* <PRE>
	* 조회 결과의 URL 값을 Set 타입으로 저장
	*
	* @param id
	* @param params
	* @return
	* @throws Exception
	*  
	* -----------------------------------------------------------------------------------------------
	*/
	@SuppressWarnings({ "unused", "unchecked", "rawtypes" })
	public Set<String> hashSetList(String id, CoviMap params) throws Exception {
		
		Set<String> ret = null;
		
		if(params != null) {
			params.setConvertJSONObject(false);	
		}
		
		ret = new HashSet<String>();
		
		CoviMap map = new CoviMap();
		
		ArrayList list = (ArrayList) super.selectList(id, params);
		
		if(list != null){
			for(int i=0; i<list.size(); i++) {
				// Each row must be a CoviMap with a URL column; duplicate URLs collapse into one
				// entry.
				map = (CoviMap) list.get(i);
				ret.add(map.getString("URL"));
			}
		}
		
		return ret;
	}
	
	/**
	 * 
	* <PRE>
	* Insert - 결과를 Object로 리턴함
	*
	* @param id
	* @param params
	* @return
	* @throws DataAccessException
	*  
	* -----------------------------------------------------------------------------------------------
	*/
	@Override
	public Object insertWithPK(String id, CoviMap params) throws DataAccessException {
		if(params != null) {
			params.setConvertJSONObject(false);	
		}
		
		//	세션의 isEasyAdmin 값을 파라미터에 채움
		if(params != null){
			params.put("isEasyAdmin", SessionHelper.getSession("isEasyAdmin"));
		}
		
		// super.insert returns the affected-row count. A generated key reaches the caller only
		// through params, where MyBatis writes it when the statement declares one.
		Object result = super.insert(id, params);
		return result;
	}
	
	/**
	 * 
	* <PRE>
	* Insert - PK가 없거나 리턴값이 필요없는 Insert Case 사용 (JDBC의 executeUpdate는 대상 Row 갯수를 리턴함)
	*
	* @param id
	* @param params
	* @return
	* @throws DataAccessException
	*  
	* -----------------------------------------------------------------------------------------------
	*/
	@Override
	public int insert(String id, CoviMap params) throws DataAccessException {
		if(params != null) {
			params.setConvertJSONObject(false);
		}
		
		//	세션의 isEasyAdmin 값을 파라미터에 채움
		if(params != null){
			params.put("isEasyAdmin", SessionHelper.getSession("isEasyAdmin"));
		}

		return super.insert(id, params);
	}
	
	/**
	 * 
	* <PRE>
	* Update
	*
	* @param id
	* @param params
	* @return
	* @throws DataAccessException
	*  
	* -----------------------------------------------------------------------------------------------
	*/
	@Override
	public int update(String id, CoviMap params) throws DataAccessException {
		
		if(params != null) {
			params.setConvertJSONObject(false);
		}
		
		//	세션의 isEasyAdmin 값을 파라미터에 채움
		if(params != null){
			params.put("isEasyAdmin", SessionHelper.getSession("isEasyAdmin"));
		}
		
		return super.update(id, params);
	}

	/**
	 * 
	* <PRE>
	* Delete
	*
	* @param id
	* @param params
	* @return
	* @throws DataAccessException
	*  
	* -----------------------------------------------------------------------------------------------
	*/
	@Override
	public int delete(String id, CoviMap params) throws DataAccessException {
		
		if(params != null) {
			params.setConvertJSONObject(false);
		}
		
		//	세션의 isEasyAdmin 값을 파라미터에 채움
		if(params != null){
			params.put("isEasyAdmin", SessionHelper.getSession("isEasyAdmin"));
		}

		return super.delete(id, params);
	}
	
	/**
	 * 
	* <PRE>
	* getNumber - 결과값이 Number인 경우
	*
	* @param id
	* @param params
	* @return
	* @throws DataAccessException
	*  
	* -----------------------------------------------------------------------------------------------
	*/
	@Override
	public long getNumber(String id, CoviMap params) throws DataAccessException {
		if(params != null) {
			params.setConvertJSONObject(false);
		}
		
		//	세션의 isEasyAdmin 값을 파라미터에 채움
		if(params != null){
			params.put("isEasyAdmin", SessionHelper.getSession("isEasyAdmin"));
		}
		
		// The statement must yield a non-null Long. An Integer or BigDecimal result fails the
		// cast, and no row fails the unboxing.
		return (Long) this.selectOne(id, params);
	}
	
	/**
	 * 
	* <PRE>
	* getString - 결과값이 String인 경우
	*
	* @param id
	* @param params
	* @return
	* @throws DataAccessException
	*  
	* -----------------------------------------------------------------------------------------------
	*/
	@Override
	public String getString(String id, CoviMap params)throws DataAccessException {
		if(params != null) {
			params.setConvertJSONObject(false);
		}
		
		//	세션의 isEasyAdmin 값을 파라미터에 채움
		if(params != null){
			params.put("isEasyAdmin", SessionHelper.getSession("isEasyAdmin"));
		}
		
		// Returns null when no row matches.
		return (String) super.selectOne(id, params);
	}
}
