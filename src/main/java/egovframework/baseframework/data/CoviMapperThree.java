/*
 * Keeps every query method of CoviMapperOne unchanged and only binds it to the sqlSessionThree
 * factory, under repository name coviMapperThree_.
 */
package egovframework.baseframework.data;

import javax.annotation.Resource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.stereotype.Repository;

@Repository("coviMapperThree_")
public class CoviMapperThree extends CoviMapperOne implements CoviCommonRepository {

	@Override
	@Resource(name="sqlSessionThree")
	public void setSqlSessionFactory(SqlSessionFactory sqlSession) {
		super.setSqlSessionFactory(sqlSession);
	}	
}
