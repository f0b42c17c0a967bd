/*
 * Callbacks a CinemagraphDataSource invokes after a load: inserted and deleted ranges, a failure,
 * or a storage failure carrying a reason.
 */
package com.quavoria.main;

public interface CinemagraphDataSourceDelegate 
{
	public void dataSource( CinemagraphDataSource data_source, Range inserted_cinemagraphs_range, Range deleted_cinemagraphs_range );
	public void failedToInsertCinemagraphsForDataSource( CinemagraphDataSource data_source );
	public void failedToInsertCinemagraphsStorage(CinemagraphDataSource dataSource, String error);
}
