package cn.seldanix.sql;

public class CollectionDao {
}
