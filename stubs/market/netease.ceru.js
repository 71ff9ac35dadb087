// Stand-in: a small ceru_v2 plugin for the market mirror stub (MarketMirrorStub), written for the stub wy music service; the stub serves it with its own origin in place of __ORIGIN__.
/**
 * @name 网易云音乐
 * @version 2.0.11
 * @author plugin-author
 * @description 网易云音乐音源（搜索 / 取链 / 歌词 / 榜单 / 歌单）
 */
const ORIGIN = '__ORIGIN__';
const QUALITIES = ['128k', '320k', 'flac'];

exports.manifest = {
  id: 'ceru.netease',
  name: '网易云音乐',
  version: '2.0.11',
  author: 'plugin-author',
  description: '网易云音乐音源（搜索 / 取链 / 歌词 / 榜单 / 歌单）',
  contributes: { providers: [{ id: 'netease', name: '网易云音乐', qualities: QUALITIES }] }
};

exports.activate = async (ctx) => {
  const get = async (path, query) => {
    const qs = Object.keys(query).map(k => k + '=' + encodeURIComponent(query[k])).join('&');
    const res = await ctx.http.request({ url: ORIGIN + path + '?' + qs });
    if (res.status !== 200 || !res.body || res.body.code !== 200) throw new Error('HTTP ' + res.status + ' ' + path);
    return res.body;
  };
  const track = (s) => {
    const artist = s.ar.map(a => a.name).join('/');
    return {
      ref: { kind: 'track', providerId: 'netease', id: String(s.id), title: s.name, artist },
      title: s.name,
      artists: s.ar.map(a => ({ name: a.name })),
      album: { title: s.al.name, ref: { id: String(s.al.id) } },
      duration: Math.round(s.dt / 1000),
      artworkUrl: s.al.picUrl
    };
  };
  const search = async (query, limit) =>
    ((await get('/api/cloudsearch/pc', { s: query, type: 1, offset: 0, limit: limit || 30 })).result.songs || []).map(track);
  const collection = (kind) => (p) => ({
    ref: { kind, providerId: 'netease', id: String(p.id) },
    title: p.name,
    artworkUrl: p.coverImgUrl,
    creator: { name: p.creator.nickname },
    updateFrequency: p.updateFrequency,
    description: p.description,
    trackCount: p.trackCount,
    playCount: p.playCount
  });
  const tracksOf = async (ref) => ({ items: (await get('/api/v6/playlist/detail', { id: ref.id, n: 1000 })).playlist.tracks.map(track) });

  ctx.providers.register('netease', {
    tracks: {
      search: async (q) => ({ items: await search(q.query, q.limit) }),
      // Only a song the service finds by its title and singer gets a link.
      resolve: async (ref, quality) => {
        if (!QUALITIES.includes(quality)) throw new Error('不支持的音质: ' + quality);
        const hits = await search(((ref.title || '') + ' ' + (ref.artist || '')).trim());
        if (!hits.some(t => t.ref.id === String(ref.id))) throw new Error('未找到歌曲: ' + ref.id);
        return { ok: true, url: ORIGIN + '/media/wy/' + ref.id + '.wav', quality };
      },
      lyrics: async (ref) => ({ rawLrc: (await get('/api/song/lyric', { id: ref.id })).lrc.lyric })
    },
    charts: {
      list: async () => ({ items: (await get('/api/toplist', {})).list.map(collection('chart')) }),
      getTracks: tracksOf
    },
    playlists: {
      // "全部" and every tag the service's playlists carry.
      categories: async () => {
        const tags = [];
        (await get('/api/playlist/list', { cat: '全部', limit: 100 })).playlists
          .forEach(p => p.tags.forEach(t => { if (!tags.includes(t)) tags.push(t); }));
        return { items: ['全部'].concat(tags).map(t => ({ title: t, ref: { kind: 'category', id: t } })) };
      },
      list: async (cat) => ({
        items: (await get('/api/playlist/list', { cat: (cat && cat.id) || '全部', limit: 24 })).playlists.map(collection('playlist'))
      }),
      get: tracksOf
    }
  });
};
