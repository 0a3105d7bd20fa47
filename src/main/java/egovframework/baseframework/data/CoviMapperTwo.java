/*
 * Inherits all of CoviMapperOne's query methods, but injects the sqlSessionTwo factory and
 * registers as coviMapperTwo_.
 */
package egovframework.baseframework.data;

import javax.annotation.Resource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.stereotype.Repository;

@Repository("coviMapperTwo_")
public class CoviMapperTwo extends CoviMapperOne implements CoviCommonRepository {
	
	@Override
	@Resource(name="sqlSessionTwo")
	public void setSqlSessionFactory(SqlSessionFactory sqlSession) {
		super.setSqlSessionFactory(sqlSession);
	}
}
