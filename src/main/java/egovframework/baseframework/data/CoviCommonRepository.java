package egovframework.baseframework.data;

/**
 * Data access by mapped statement id; each call takes the statement id and a CoviMap of
 * parameters.
 */
public interface CoviCommonRepository {
	
	public CoviMap select(String id, CoviMap params) throws Exception;
	public CoviList list(String id, CoviMap params) throws Exception;
	public Object insertWithPK(String id, CoviMap params) throws Exception; // PK를 포함한 Object 리턴, PK(최초 자동생성)
	public int insert(String id, CoviMap params) throws Exception;
	public int update(String id, CoviMap params) throws Exception;
	public int delete(String id, CoviMap params) throws Exception;
	public long getNumber(String id, CoviMap params) throws Exception; // 1개의 cell 값 가져올때(Number)
	public String getString(String id, CoviMap params) throws Exception; // 1개의 cell 값 가져올때(String)
}
