/*
 * Segment whose fractionAt passes the time to the TimeMapper held in mapper and returns its
 * result.
 */
package com.ixneren.common.android.video;

public class VideoTimeMapper extends VideoSegment {

  int fractionAt(int timeMs) {
    return mapper.map(timeMs);
  }

  interface TimeMapper {
    int map(int timeMs);
  }

  private VideoTimeMapper.TimeMapper mapper;

  protected VideoTimeMapper() {
    super(null, 0, 0);
  }
}
