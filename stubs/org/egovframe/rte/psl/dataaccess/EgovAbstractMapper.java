/*
 * Only two-argument calls exist here; eGovFrame's mapper also has one-argument forms such as
 * selectOne(queryId).
 */
package org.egovframe.rte.psl.dataaccess;

import java.util.List;

import org.mybatis.spring.support.SqlSessionDaoSupport;

/**
 * Stand-in for eGovFrame's EgovAbstractMapper (not served by Maven Central): the statement calls
 * the library makes, each handed on to mybatis-spring's SqlSessionDaoSupport.
 */
public abstract class EgovAbstractMapper extends SqlSessionDaoSupport {

	public <T> T selectOne(String queryId, Object parameterObject) {
		return getSqlSession().selectOne(queryId, parameterObject);
	}

	public <E> List<E> selectList(String queryId, Object parameterObject) {
		return getSqlSession().selectList(queryId, parameterObject);
	}

	public int insert(String queryId, Object parameterObject) {
		return getSqlSession().insert(queryId, parameterObject);
	}

	public int update(String queryId, Object parameterObject) {
		return getSqlSession().update(queryId, parameterObject);
	}

	public int delete(String queryId, Object parameterObject) {
		return getSqlSession().delete(queryId, parameterObject);
	}
}
